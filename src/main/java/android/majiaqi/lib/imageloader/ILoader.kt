package android.majiaqi.lib.imageloader

import android.widget.ImageView
import androidx.annotation.DrawableRes
import java.io.File

/** Image loading into ImageViews; a null target is ignored. */
interface ILoader {

    fun loadNet(target: ImageView?, url: String?, options: Options?)

    fun loadCorner(url: String?, target: ImageView?, radius: Int, options: Options?)

    fun loadCircle(url: String?, target: ImageView?, options: Options?)

    fun loadFile(target: ImageView?, file: File?, options: Options?)

    fun loadResource(target: ImageView?, @DrawableRes resId: Int, options: Options?)

    /** Placeholder and error drawables (0 = none), and an optional scale type for the target. */
    class Options(@JvmField var loadingResId: Int, @JvmField var loadErrorResId: Int) {

        var scaleType: ImageView.ScaleType? = null

        fun scaleType(scaleType: ImageView.ScaleType): Options {
            this.scaleType = scaleType
            return this
        }

        companion object {
            @JvmStatic
            fun defaultOptions(): Options = Options(0, 0)
        }
    }
}
