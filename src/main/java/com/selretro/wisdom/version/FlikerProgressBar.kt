/*
 * Draws a rounded track over the padded area, a fill of the same height whose width follows the
 * progress, and the whole percent centred on top. setProgress clamps the value and redraws, and
 * onMeasure asks for a height of 24dp plus padding.
 */
package com.selretro.wisdom.version

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.selretro.wisdom.R

/**
 * Download progress: a rounded bar filled to the progress, with "N%" centred on it.
 */
class FlikerProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progress = 0f
    private val density = resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.background)
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.themeColor)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.t3)
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
        textAlign = Paint.Align.CENTER
    }
    private val rect = RectF()

    /** @param progress 0..100 */
    fun setProgress(progress: Float) {
        // Clamped, so 120 shows as 100 and -5 as 0.
        this.progress = progress.coerceIn(0f, 100f)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2 this is 48 px plus padding; resolveSize still respects an exact or at-most
        // height from the parent.
        val wantedHeight = (24 * density).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(wantedHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val right = (width - paddingRight).toFloat()
        val bottom = (height - paddingBottom).toFloat()
        // Half the height as radius makes both ends semicircles.
        val radius = (bottom - top) / 2
        rect.set(left, top, right, bottom)
        canvas.drawRoundRect(rect, radius, radius, trackPaint)
        // At 0 the fill would have no width, so only the track is drawn.
        if (progress > 0) {
            // For example, a 200 px track at progress 25 fills the first 50 px.
            rect.set(left, top, left + (right - left) * progress / 100f, bottom)
            canvas.drawRoundRect(rect, radius, radius, fillPaint)
        }
        // ascent is negative, so subtracting half of descent plus ascent puts the middle of the
        // text on the centre line.
        val baseline = (top + bottom) / 2 - (textPaint.descent() + textPaint.ascent()) / 2
        // toInt truncates, so 99.9 shows as 99%.
        canvas.drawText("${progress.toInt()}%", (left + right) / 2, baseline, textPaint)
    }
}
