/*
 * Shows a prompt to buy membership, but only when the stored "types" preference is 0, the caller's
 * payType is "0" and the dialog is not already open. Tapping the buy button passes an empty string
 * to the callback saved by showView and then closes the dialog; the return icon only closes it.
 */
package com.selretro.wisdom.ui.one

import android.content.Context
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.selretro.wisdom.R
import com.selretro.wisdom.base.BaseDialog
import com.selretro.wisdom.config.Config

class NoticeBuyVipDialog(context: Context) : BaseDialog(context) {
    private var callback: ISimpleCallback<String>? = null
    override fun getView(): Int {
        return R.layout.notice_buy_vip_dialog
    }

    override fun reader(context: Context, view: View) {
        findViewById<RelativeLayout>(R.id.btnBuy).setOnClickListener {
            // The empty string carries no data, so the callback only learns that buy was tapped.
            callback?.result("")
            dismiss()
        }
        findViewById<ImageView>(R.id.ivReturn).setOnClickListener { dismiss() }
    }

    fun showView(callback: ISimpleCallback<String>, payType: String) {
        this.callback = callback
        val types = Config.SP.get("types", 0) as Int
        if (types == 0 && TextUtils.equals(payType, "0") && !isShowing) {
            super.show()
        }
    }
}
