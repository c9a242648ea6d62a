package com.selretro.wisdom.ui.one

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.other.ToastHelper
import android.view.View
import android.widget.ImageView
import androidx.collection.ArrayMap
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.BaseResult

/**
 * Likes or unlikes the loaded course and flips its icon.
 */
class DianZanClickListener(private val f: ClassDetailFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val classData = try {
            f.mClassData
        } catch (e: UninitializedPropertyAccessException) {
            return
        }
        val map = ArrayMap<String, Any>()
        map["memberId"] = Config.SP.get(Config.userId, "") as String
        map["courseId"] = classData.id
        Config.Http.dataApi.insertCourseFabulous(map)
            .compose(f.bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<BaseResult>() {
                override fun onSuccess(data: BaseResult) {
                    if (data.isSuccess) {
                        classData.fabulousFlag = if (classData.fabulousFlag == 0) 1 else 0
                        f.view?.findViewById<ImageView>(R.id.dianZanBtn)?.setImageResource(
                            if (classData.fabulousFlag == 0) R.mipmap.icon_xinshang_moren else R.mipmap.icon_xinshang_xuanzhong
                        )
                        // A like also collects the course on the server.
                        if (classData.fabulousFlag != 0) {
                            classData.collectFlag = 1
                            f.view?.findViewById<ImageView>(R.id.collectBtn)?.setImageResource(R.mipmap.icon_shoucang_xuanzhong)
                        }
                    } else {
                        ToastHelper.DEFAULT.show(data.msg)
                    }
                }
            })
    }
}
