/*
 * Bottom-anchored dialog that lets the user share an invitation link, carrying the stored member
 * number, to a chat or to its moments feed. The init block sets the window animation and makes the
 * window full width, content height and anchored at the bottom before any content appears. reader
 * then builds one link object and wires the cancel button and the two platform buttons to it.
 * show(callback) stores the callback and then opens the dialog.
 */
package com.selretro.wisdom.ui

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import com.selretro.wisdom.R
import com.selretro.wisdom.base.BaseDialog
import com.selretro.wisdom.config.Config
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

/**
 * 选择分享方式
 */

class SharePickerDialog(context: Context) : BaseDialog(context) {
    private var mISimpleCallback: ISimpleCallback<String>? = null

    override fun getView(): Int = R.layout.share_pop_windows

    init {
        this.window?.setWindowAnimations(R.style.picker_dialog_anim)
        this.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        this.window?.setGravity(Gravity.BOTTOM)
    }

    override fun reader(context: Context, view: View) {
        val mPopupWindow = PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        mPopupWindow.setBackgroundDrawable(ColorDrawable(0x00000000))
        mPopupWindow.isOutsideTouchable = true
        mPopupWindow.isTouchable = true

        // The cast expects a String stored under memberNumber; a value of any other type throws
        // ClassCastException here, while the dialog's content is being set up.
        val memberId = Config.SP.get("memberNumber", "") as String
        // The stored promo code becomes the code parameter of the shared link. One UMWeb is built per
        // reader call and shared by both share buttons.
        val web = UMWeb("http://app.example/app/dowloadPage?code=" + memberId)
        web.title = context.getString(R.string.app_name)//标题
        web.setThumb(UMImage(context, R.mipmap.logo))  //缩略图
        web.description = "期待您的加入"//描述

        view.findViewById<View>(R.id.share_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })
        view.findViewById<View>(R.id.wechat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Casting context to Activity is a precondition of both share buttons: a dialog
                // built with a non-Activity context is created without error but throws
                // ClassCastException on the first share click. Both share actions report to the
                // same listener.
                ShareAction(context as Activity).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(web).setCallback(listener).share()
            }
        })
        view.findViewById<View>(R.id.wechatmoments).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Same chain as the chat button with only the platform changed, so both buttons
                // always share the same link object built above.
                ShareAction(context as Activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(web).setCallback(listener).share()
            }
        })
    }

    /**
     * The callback is kept in mISimpleCallback before the dialog opens; calling the plain show()
     * instead leaves any earlier callback in place.
     */
    fun show(simpleCallback: ISimpleCallback<String>) {
        this.mISimpleCallback = simpleCallback
        this.show()
    }

    private val listener: UMShareListener = object : UMShareListener {
        override fun onStart(share_media: SHARE_MEDIA) {}
        override fun onResult(share_media: SHARE_MEDIA) {}
        override fun onError(share_media: SHARE_MEDIA, throwable: Throwable) {}
        override fun onCancel(share_media: SHARE_MEDIA) {}
    }
}
