package com.selretro.wisdom.ui.one

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.other.ToastHelper
import android.view.View
import android.widget.TextView
import androidx.collection.ArrayMap
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassData
import com.selretro.wisdom.result.BaseResult

/**
 * Opens the comment dialog and posts the text as a comment on the loaded course.
 */
class SendPingLunClickListener(private val f: ClassDetailFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Nothing to comment on until the detail has loaded.
        val classData = try {
            f.mClassData
        } catch (e: UninitializedPropertyAccessException) {
            return
        }
        f.mPingLunDialog.showView(object : ISimpleCallback<String> {
            override fun result(data: String) {
                send(classData, data)
            }
        })
    }

    private fun send(classData: ClassData, content: String) {
        val map = ArrayMap<String, Any>()
        map["memberId"] = Config.SP.get(Config.userId, "") as String
        map["courseId"] = classData.id
        map["content"] = content
        Config.Http.dataApi.insertComment(map)
            .compose(f.bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<BaseResult>() {
                override fun onSuccess(data: BaseResult) {
                    if (data.isSuccess) {
                        classData.commentNum += 1
                        f.view?.findViewById<TextView>(R.id.pingLunBtn)?.text = classData.commentNum.toString()
                        f.queryEvaluate()
                    } else {
                        ToastHelper.DEFAULT.show(data.msg)
                    }
                }
            })
    }
}
