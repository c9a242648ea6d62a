/*
 * Puts each ILoader call through one private load routine, passing a lambda that picks the source
 * (URL, file or resource) and an optional crop transform. load drops null targets and views whose
 * Activity is finishing or destroyed. It then applies the Options scale type, placeholder and
 * error drawables, then the transform, and finally starts the request into the view. The five
 * public methods differ only in their source and crop.
 */
package android.majiaqi.lib.imageloader

import android.app.Activity
import android.graphics.drawable.Drawable
import android.majiaqi.lib.imageloader.ILoader.Options
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.io.File

/** ILoader on Glide 4. Loads start on the main thread (posted there when called off it). */
internal class GlideLoader : ILoader {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun loadNet(target: ImageView?, url: String?, options: Options?) {
        load(target, options, { it.load(url) }, null)
    }

    /**
     * A radius of 0 or less gives a plain center crop; radius 12 center-crops first and then
     * rounds the corners of the cropped image by 12 px.
     */
    override fun loadCorner(url: String?, target: ImageView?, radius: Int, options: Options?) {
        load(target, options, { it.load(url) }) { builder ->
            if (radius > 0) builder.transform(CenterCrop(), RoundedCorners(radius)) else builder.centerCrop()
        }
    }

    override fun loadCircle(url: String?, target: ImageView?, options: Options?) {
        load(target, options, { it.load(url) }) { it.circleCrop() }
    }

    override fun loadFile(target: ImageView?, file: File?, options: Options?) {
        load(target, options, { it.load(file) }, null)
    }

    override fun loadResource(target: ImageView?, resId: Int, options: Options?) {
        load(target, options, { it.load(resId) }, null)
    }

    private fun load(
        target: ImageView?,
        options: Options?,
        source: (RequestManager) -> RequestBuilder<Drawable>,
        transform: ((RequestBuilder<Drawable>) -> RequestBuilder<Drawable>)?
    ) {
        if (target == null) return
        // The posted call runs every check again on the main thread, so the Activity state is
        // tested when the load really starts.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { load(target, options, source, transform) }
            return
        }
        val context = target.context
        // Glide refuses to start a load for a destroyed Activity, so such loads are dropped here
        // without error.
        if (context is Activity && (context.isDestroyed || context.isFinishing)) return
        // Without an explicit transform Glide picks one from the view's scale type
        options?.scaleType?.let { target.scaleType = it }
        // Glide.with(target) ties the request to the lifecycle of the view's fragment or Activity.
        var builder = source(Glide.with(target))
        if (options != null) {
            // 0 means none in Options, so it is never passed on as a drawable id.
            if (options.loadingResId != 0) builder = builder.placeholder(options.loadingResId)
            if (options.loadErrorResId != 0) builder = builder.error(options.loadErrorResId)
        }
        // Applied last, so a crop set here replaces the one Glide would take from the scale type
        // set above.
        if (transform != null) builder = transform(builder)
        builder.into(target)
    }
}
