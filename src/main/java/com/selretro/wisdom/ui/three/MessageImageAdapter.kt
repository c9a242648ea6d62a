/*
 * Fills each cell of a nine-grid view with a rounded, center-cropped image. Tapping a cell opens
 * PreviewActivity with that image's path.
 */
package com.selretro.wisdom.ui.three

import android.content.Context
import android.content.Intent
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.widget.ImageView
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.jaeger.ninegridimageview.NineGridImageViewAdapter

class MessageImageAdapter : NineGridImageViewAdapter<Original.Resource>() {
    private val option = ILoader.Options(R.color.white,R.color.white)
    override fun onDisplayImage(context: Context, imageView: ImageView, t: Original.Resource) {
        // The options object is shared across cells, so the scale type is set again on each
        // display before the load.
        option.scaleType = ImageView.ScaleType.CENTER_CROP
        ILFactory.getLoader().loadCorner(t.image?:"",imageView,Config.imageRound,option)
        imageView.setOnClickListener {
            val intent = Intent(context, PreviewActivity::class.java);
            intent.putExtra("filePath", t.image?:"");
            // The context may not be an Activity. Starting an activity from such a context needs
            // the new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
