package com.selretro.wisdom.ui.one

import android.majiaqi.lib.common.imp.ISimpleCallback
import android.view.View
import android.widget.TextView
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config

/**
 * Opens the comment dialog and posts the text as a comment on the loaded course.
 */
class SendPingLunClickListener(private val fragment: ClassDetailFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Nothing to comment on until the detail has loaded.
        val classData = fragment.loadedCourse() ?: return
        fragment.mPingLunDialog.showView(object : ISimpleCallback<String> {
            override fun result(data: String) {
                fragment.postForCourse(classData, Config.Http.dataApi::insertComment, mapOf("content" to data)) {
                    classData.commentNum += 1
                    fragment.view?.findViewById<TextView>(R.id.pingLunBtn)?.text = classData.commentNum.toString()
                    fragment.queryEvaluate()
                }
            }
        })
    }
}
