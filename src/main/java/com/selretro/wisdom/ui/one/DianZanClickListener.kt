package com.selretro.wisdom.ui.one

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.other.ToastHelper
import android.view.View
import android.widget.ImageView
import androidx.collection.ArrayMap
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassData
import com.selretro.wisdom.result.BaseResult
import io.reactivex.Flowable

/**
 * Likes or unlikes the loaded course and flips its icon.
 */
class DianZanClickListener(private val fragment: ClassDetailFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val classData = fragment.loadedCourse() ?: return
        fragment.postForCourse(classData, Config.Http.dataApi::insertCourseFabulous) {
            classData.fabulousFlag = if (classData.fabulousFlag == 0) 1 else 0
            fragment.view?.findViewById<ImageView>(R.id.dianZanBtn)?.setImageResource(
                if (classData.fabulousFlag == 0) R.mipmap.icon_xinshang_moren else R.mipmap.icon_xinshang_xuanzhong
            )
            // A like also collects the course on the server.
            if (classData.fabulousFlag != 0) {
                classData.collectFlag = 1
                fragment.view?.findViewById<ImageView>(R.id.collectBtn)?.setImageResource(R.mipmap.icon_shoucang_xuanzhong)
            }
        }
    }
}

/** The loaded course, or null before the detail has loaded. */
internal fun ClassDetailFragment.loadedCourse(): ClassData? = try {
    mClassData
} catch (e: UninitializedPropertyAccessException) {
    null
}

/** Posts the member and the course (plus [extra]); a success runs [done], a failure shows the message. */
internal fun ClassDetailFragment.postForCourse(
    classData: ClassData, request: (ArrayMap<String, Any>) -> Flowable<BaseResult>,
    extra: Map<String, Any> = emptyMap(), done: () -> Unit
) {
    val map = ArrayMap<String, Any>()
    map["memberId"] = Config.SP.get(Config.userId, "") as String
    map["courseId"] = classData.id
    map.putAll(extra)
    request(map)
        .compose(bindToLifecycle())
        .compose(RxUtils.applySchedulers())
        .subscribe(object : XSubscriber<BaseResult>() {
            override fun onSuccess(data: BaseResult) {
                if (data.isSuccess) done() else ToastHelper.DEFAULT.show(data.msg)
            }
        })
}
