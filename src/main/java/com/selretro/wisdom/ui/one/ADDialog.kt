/*
 * Shows a poster advert in a dialog: showView loads the poster image and makes a tap on it pass
 * the poster's course id to the caller's callback. The return image, wired in reader, closes the
 * dialog. showView also opens the dialog, so callers need only that one call.
 */
package com.selretro.wisdom.ui.one

import android.content.Context
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.selretro.wisdom.R
import com.selretro.wisdom.base.BaseDialog
import com.selretro.wisdom.result.AdResult

class ADDialog(context: Context) : BaseDialog(context) {


    override fun reader(context: Context, view: View) {
        findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            dismiss()
        }
    }

    fun showView(data: AdResult.PosterImage?, mISimpleCallback: ISimpleCallback<String>?) {
        if (data == null) return
        ILFactory.getLoader().loadNet(
            findViewById<ImageView>(R.id.ivImage),
            data.image ?: "",
            ILoader.Options.defaultOptions()
        )
        findViewById<ImageView>(R.id.ivImage)?.setOnClickListener {
            if (!TextUtils.isEmpty(data.courseId)) {
                mISimpleCallback?.result(data.courseId ?: "")
            }
        }
        // Shown only when hidden, so a repeat showView just rebinds the image and its click.
        if (!isShowing)
            super.show()
    }

    override fun getView(): Int = R.layout.ad_dialog
}
