/*
 * Shows a comment-entry dialog and passes the cleaned text to the caller's callback. showView
 * opens the dialog and stores the callback that the OK button later invokes, while cancel just
 * dismisses.
 */
package com.selretro.wisdom.ui.one

import android.content.Context
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.majiaqi.lib.tools.other.RegularUtils
import android.majiaqi.lib.tools.other.ToastHelper
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.selretro.wisdom.R
import com.selretro.wisdom.base.BaseDialog

class PingLunDialog(context: Context) : BaseDialog(context) {

    /**
     * Assigned only in showView; tapping OK before showView has run would throw because this
     * lateinit was never set.
     */
    private lateinit var callback: ISimpleCallback<String>

    override fun getView(): Int {
        return R.layout.pinglun_dialog
    }

    override fun reader(context: Context, view: View) {
        findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.btnOk).setOnClickListener {
            // The text goes through RegularUtils.replaceBlank before the emptiness check, and the
            // callback receives the cleaned string rather than the raw input.
            val str = RegularUtils.replaceBlank(findViewById<EditText>(R.id.description).text.toString())
            if (TextUtils.isEmpty(str)) {
                ToastHelper.DEFAULT.show("请留下你的感想！")
                return@setOnClickListener
            }
            callback.result(str!!)
            dismiss()
        }
    }

    /**
     * 显示弹框
     *
     * @param callback 回调接口
     */
    fun showView(callback: ISimpleCallback<String>) {
        this.callback = callback
        // Each call replaces the callback, but show runs only when the dialog is not already
        // visible, so repeated calls do not stack it.
        if (!isShowing)
            super.show()
    }

}
