/*
 * Screen width and dp-to-pixel conversion read from the context's display metrics.
 */
package com.selretro.wisdom.tools

import android.content.Context

object UIUtil {

    /** Screen width in px. */
    fun getWidth(ctx: Context): Int = ctx.resources.displayMetrics.widthPixels

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 is 27.5 +
     * 0.5, giving 28 px.
     */
    fun dip2px(ctx: Context, dp: Float): Int = (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()
}
