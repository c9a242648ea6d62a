/*
 * Takes over a drag once it moves right more than the touch slop and more than it moves
 * vertically, then follows the finger with translationX. On release past a third of the width it
 * jumps to full width and calls the listener; otherwise it animates back to 0 over 200 ms. Until
 * that point, children still get taps and vertical scrolls.
 */
package com.selretro.wisdom.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.RelativeLayout
import kotlin.math.abs

/**
 * Layout that follows a rightward swipe and reports it once it passes a third of the width.
 */
class SlidingFinishLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    interface OnSlidingFinishListener {
        fun onSlidingFinish()
    }

    private var listener: OnSlidingFinishListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    fun setOnSlidingFinishListener(l: OnSlidingFinishListener) {
        listener = l
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX
                downY = ev.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.rawX - downX
                // With a slop of 16 px, a move of dx 20 and dy 5 starts a drag, while dx 20 and dy
                // 30 does not.
                if (dx > touchSlop && dx > abs(ev.rawY - downY)) {
                    dragging = true
                }
            }
        }
        // Returning true sends the rest of the gesture to onTouchEvent.
        return dragging
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Raw coordinates, because the layout itself moves with the finger.
        val dx = (ev.rawX - downX).coerceAtLeast(0f)
        when (ev.actionMasked) {
            // A down reaches here only when no child took it, so the start point is recorded here
            // as well.
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX
                downY = ev.rawY
            }
            MotionEvent.ACTION_MOVE -> translationX = dx
            MotionEvent.ACTION_UP -> {
                dragging = false
                // For example, a width of 900 gives a 300 px threshold, and a release at dx 350
                // finishes.
                if (width > 0 && dx > width / 3f) {
                    translationX = width.toFloat()
                    listener?.onSlidingFinish()
                } else {
                    animate().translationX(0f).setDuration(200).start()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                animate().translationX(0f).setDuration(200).start()
            }
        }
        // Always true, so the layout keeps receiving the move and up events of the gesture.
        return true
    }
}
