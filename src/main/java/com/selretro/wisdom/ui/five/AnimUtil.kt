/*
 * Holds one float ValueAnimator set up through chained calls. setValueAnimator builds it, the two
 * add calls store one listener each, and startAnimator attaches both and starts it. The listeners
 * are read from the fields on each callback, so replacing one while the animation runs takes
 * effect at once.
 */
package com.selretro.wisdom.ui.five

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

/**
 * A float ValueAnimator with one progress listener and one end listener.
 */
class AnimUtil {
    private var valueAnimator: ValueAnimator? = null
    private var updateListener: UpdateListener? = null
    private var endListener: EndListener? = null

    fun setValueAnimator(start: Float, end: Float, duration: Long): AnimUtil {
        // Cancelling a running animator fires its end callback, so the stored EndListener can run
        // here.
        valueAnimator?.cancel()
        valueAnimator = ValueAnimator.ofFloat(start, end).setDuration(duration)
        return this
    }

    fun addUpdateListener(listener: UpdateListener): AnimUtil {
        updateListener = listener
        return this
    }

    fun addEndListner(listener: EndListener): AnimUtil {
        endListener = listener
        return this
    }

    fun startAnimator() {
        // Does nothing until setValueAnimator has been called.
        val animator = valueAnimator ?: return
        // Clearing first keeps repeated starts from stacking duplicate listeners.
        animator.removeAllUpdateListeners()
        animator.removeAllListeners()
        animator.addUpdateListener { updateListener?.progress(it.animatedValue as Float) }
        animator.addListener(object : AnimatorListenerAdapter() {
            // Also called after cancel, so endUpdate does not mean the end value was reached.
            override fun onAnimationEnd(animation: Animator) {
                endListener?.endUpdate(animation)
            }
        })
        animator.start()
    }

    interface UpdateListener {
        fun progress(progress: Float)
    }

    interface EndListener {
        fun endUpdate(animator: Animator)
    }
}
