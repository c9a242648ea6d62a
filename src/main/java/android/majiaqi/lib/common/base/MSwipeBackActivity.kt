package android.majiaqi.lib.common.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import androidx.annotation.IdRes
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import me.yokeyword.fragmentation.ISupportActivity
import me.yokeyword.fragmentation.ISupportFragment
import me.yokeyword.fragmentation.SwipeBackLayout
import me.yokeyword.fragmentation.anim.FragmentAnimator

/**
 * Activity base hosting MSupportFragment stacks: root loading, start, back dispatch to the
 * visible fragments, and an optional swipe from the left edge that finishes the activity.
 */
open class MSwipeBackActivity : RxAppCompatActivity(), ISupportActivity {
    private var animator: FragmentAnimator? = null
    private var swipeBackEnabled = false
    private var swipeBackLayout: SwipeBackLayout? = null
    private var postCreated = false
    @IdRes
    private var rootContainerId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppManager.addActivity(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        postCreated = true
        if (swipeBackEnabled) attachSwipeBack()
    }

    override fun onDestroy() {
        AppManager.removeActivity(this)
        super.onDestroy()
    }

    /** No fragment animation by default. */
    override fun onCreateFragmentAnimator(): FragmentAnimator = FragmentAnimator()

    override fun getFragmentAnimator(): FragmentAnimator =
        animator ?: onCreateFragmentAnimator().also { animator = it }

    /** Call before setContentView; the content gets wrapped once the window is set up. */
    fun setSwipeBackEnable(enable: Boolean) {
        swipeBackEnabled = enable
        swipeBackLayout?.isSwipeEnabled = enable
        if (enable && postCreated) attachSwipeBack()
    }

    private fun attachSwipeBack() {
        if (swipeBackLayout != null) return
        val decor = window.decorView as ViewGroup
        val content = decor.getChildAt(0) ?: return
        val layout = SwipeBackLayout(this)
        // The content carries the window background so the slide reveals what lies behind.
        if (content.background == null) content.background = decor.background
        decor.background = ColorDrawable(Color.TRANSPARENT)
        decor.removeView(content)
        layout.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        decor.addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        layout.setOnSwipeListener(object : SwipeBackLayout.OnSwipeListener {
            override fun onSwipeStart() {}

            override fun onSwipeBack(): Boolean {
                finish()
                return true
            }

            override fun onSwipeCancel() {}
        })
        swipeBackLayout = layout
    }

    /** Starts the fragment above the top of this activity's stack. */
    fun start(toFragment: ISupportFragment) {
        val top = MSupportFragment.topOf(supportFragmentManager)
        if (top != null) {
            MSupportFragment.startFragment(top, toFragment, MSupportFragment.NO_REQUEST)
        } else if (rootContainerId != 0) {
            MSupportFragment.loadRoot(supportFragmentManager, rootContainerId, toFragment)
        }
    }

    fun loadRootFragment(@IdRes containerId: Int, toFragment: ISupportFragment) {
        rootContainerId = containerId
        MSupportFragment.loadRoot(supportFragmentManager, containerId, toFragment)
    }

    fun <T : ISupportFragment> findFragment(fragmentClass: Class<T>): T? =
        MSupportFragment.findFragment(supportFragmentManager, fragmentClass)

    /** Back goes to the visible fragments first, then pops the stack, then finishes. */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        val fm = supportFragmentManager
        if (MSupportFragment.dispatchBack(fm)) return
        if (MSupportFragment.popTop(fm)) return
        if (onBackPressedDispatcher.hasEnabledCallbacks()) {
            super.onBackPressed()
        } else {
            finish()
        }
    }
}
