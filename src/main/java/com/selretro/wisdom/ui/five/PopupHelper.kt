/*
 * Builds PopupWindows around a supplied content view and dims the host Activity while a menu popup
 * is open. Every dimming step goes through backgroundAlpha, which writes the alpha into the
 * Activity window's attributes. showAsDropDown shows the popup and then dims the window to
 * START_ALPHA. Only popups from buildPopMenus restore END_ALPHA when dismissed, so the two calls
 * pair up only for that builder.
 */
package com.selretro.wisdom.ui.five

import android.animation.Animator
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import com.selretro.wisdom.R

class PopupHelper {

    /**
     * Direction for toggleBright: false animates from light to dark, true from dark to light; it
     * flips at each animation end, so successive calls alternate.
     */
    private var bright: Boolean = false
    private val animUtil: AnimUtil = AnimUtil()
    private val DURATION: Long = 500

    /**
     * Window alpha while a popup is shown.
     */
    private val START_ALPHA = 0.7f
    private val END_ALPHA = 1f
    /**
     * Last alpha computed by toggleBright's update listener.
     */
    private var bgAlpha = 1f

    /**
     * 设置添加屏幕的背景透明度
     */
    private fun toggleBright(context: Activity) {
        animUtil.setValueAnimator(START_ALPHA, END_ALPHA, DURATION)
        animUtil.addUpdateListener(object : AnimUtil.UpdateListener {
            override fun progress(progress: Float) {
                // If progress runs from START_ALPHA to END_ALPHA, the else branch mirrors it; for
                // example, 0.7 maps to 1.0 and 0.8 maps to 0.9, so the window fades toward dark.
                bgAlpha = if (bright) {
                    progress//暗->亮
                } else {
                    START_ALPHA + END_ALPHA - progress//亮->暗
                }
                backgroundAlpha(bgAlpha, context)//实现效果
            }

        })
        // The state flips only when an animation ends, so a call made mid-animation still reads
        // the old direction.
        animUtil.addEndListner(object : AnimUtil.EndListener {
            override fun endUpdate(animator: Animator) {
                //在一次动画结束的时候，翻转状态
                bright = !bright
            }
        })

        animUtil.startAnimator()
    }


    fun showAsDropDown(mPopupWindow: PopupWindow, x: Int, y: Int, view: View, context: Activity) {
        mPopupWindow.showAsDropDown(view, x, y)
        // Dimming is applied after the popup appears; the undo comes from the dismiss listener set
        // in buildPopMenus.
        backgroundAlpha(START_ALPHA, context)//实现加载popup时屏幕变暗
    }

    /**
     * Reads the window's LayoutParams, changes alpha and writes them back; the change takes effect
     * only through setAttributes. FLAG_DIM_BEHIND is added on every call and is not cleared here.
     */
    private fun backgroundAlpha(bgAlpha: Float, context: Activity) {
        val lp = context.window
            .getAttributes()
        lp.alpha = bgAlpha
        context.window.setAttributes(lp)
        context.window.addFlags(
            WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    fun buildPopMenus(context: Activity, contentView: View):PopupWindow{
        val window = PopupWindow(context)
        window.contentView = contentView
        window.width = ViewGroup.LayoutParams.WRAP_CONTENT
        window.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Transparent background, so only the content view's own drawing shows.
        window.setBackgroundDrawable(ColorDrawable(0x00000000))
        window.animationStyle = R.style.MyPopupWindow
        // Focusable plus outside-touchable lets a tap outside dismiss the popup, which fires the
        // dismiss listener.
        window.isFocusable = true
        window.isTouchable = true
        window.isOutsideTouchable = true
        window.setOnDismissListener {
            // Restores full opacity on any dismissal, whether by an outside tap, back press or
            // code.
            backgroundAlpha(END_ALPHA, context)
        }
        return window
    }

    /**
     * Full-width variant with no animation style and no dismiss listener, so it never restores the
     * window alpha itself.
     */
    fun buildPopParam(context: Activity, contentView: View):PopupWindow{
        val window = PopupWindow(context)
        window.contentView = contentView
        window.width = ViewGroup.LayoutParams.MATCH_PARENT
        window.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.setBackgroundDrawable(ColorDrawable(0x00000000))
        window.isFocusable = true
        window.isTouchable = true
        window.isOutsideTouchable = true
        return window
    }
}
