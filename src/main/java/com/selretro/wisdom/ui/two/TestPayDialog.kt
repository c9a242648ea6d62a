/*
 * Bottom-anchored payment chooser that shows a total price and starts with wxPay checked. The
 * confirm button reports "ali" or "wx" to the callback stored by show(callback, price), then
 * dismisses the dialog.
 */
package com.selretro.wisdom.ui.two

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.TextView

import com.selretro.wisdom.R
import com.selretro.wisdom.base.BaseDialog

class TestPayDialog(context: Context) : BaseDialog(context) {
    private var mISimpleCallback: ISimpleCallback<String>? = null

    override fun getView(): Int = R.layout.test_pay_view

    /**
     * Full width, content height, pinned to the bottom, with the picker animation.
     */
    init {
        window?.setWindowAnimations(R.style.picker_dialog_anim)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
    }

    override fun reader(context: Context, view: View) {
        val mPopWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        mPopWindow.setBackgroundDrawable(ColorDrawable(0x00000000))
        mPopWindow.isOutsideTouchable = true // true触摸外部消失
        mPopWindow.isTouchable = true


        findViewById<RadioGroup>(R.id.payGroup).check(R.id.wxPay)

        setCanceledOnTouchOutside(true)

        // A checked id other than aliPay or wxPay sends no result, but the dialog still dismisses.
        findViewById<Button>(R.id.btnUpload).setOnClickListener {
            when (findViewById<RadioGroup>(R.id.payGroup).checkedRadioButtonId) {
                R.id.aliPay -> {
                    mISimpleCallback?.result("ali")
                }

                R.id.wxPay -> {
                    mISimpleCallback?.result("wx")
                }
            }
            dismiss()
        }
    }

    fun show(simpleCallback: ISimpleCallback<String>, price: String) {
        mISimpleCallback = simpleCallback
        // The price text is shown unchanged after a fixed label, and it is set before the dialog
        // appears.
        findViewById<TextView>(R.id.tvPrice).text = "合计：$price"
        show()
    }
}
