/*
 * Base activity that wires up the shared screen setup from XConf switches: swipe-back, event-bus
 * registration, layout inflation, and either immersive full-screen mode or a translucent status
 * bar. onCreate runs the hooks in a fixed order, and onDestroy undoes the bus registration and
 * clears the main-thread handler. In immersive mode the decor view is held in mDecorView; a
 * global-layout listener and a system-UI visibility listener re-hide the bars through
 * autoSystemUi. It also owns one lazily created loading dialog, and it applies XConf transition
 * animations when activities start and finish.
 */
package android.majiaqi.lib.common.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.majiaqi.lib.XConf
import android.majiaqi.lib.common.base.MSwipeBackActivity
import android.majiaqi.lib.common.event.BusProvider
import android.majiaqi.lib.common.imp.ICommonView
import android.majiaqi.lib.tools.other.ToastHelper
import android.majiaqi.lib.ui.LoadingDialog
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import com.jaeger.library.StatusBarUtil
import com.tbruyelle.rxpermissions2.RxPermissions

import me.yokeyword.fragmentation.SupportHelper

abstract class CommonActivity : MSwipeBackActivity(), ICommonView {

    /**
     * Set to this activity in onCreate, so reading it earlier throws an uninitialized-property
     * error.
     */
    lateinit var context: Activity
        protected set
    var uiHandler: Handler = Handler(Looper.getMainLooper())
        protected set
    /**
     * Each read builds a new RxPermissions bound to this activity, with logging on only when
     * XConf.DEV is set.
     */
    val rxPermissions: RxPermissions
        get() {
            val rxPermissions = RxPermissions(this)
            rxPermissions.setLogging(XConf.DEV)
            return rxPermissions
        }
    private var loadingDialog: LoadingDialog? = null
    private var mDecorView: View? = null

    override fun rxBusEnable(): Boolean = XConf.rxBusEnable

    override fun immerseUiEnable(): Boolean = XConf.immerseUiEnable

    override fun swipeBackEnable(): Boolean = XConf.swipeBackEnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The context is assigned first because the later hooks and the dialog and status-bar
        // helpers read it.
        context = this
        setSwipeBackEnable(swipeBackEnable())
        if (rxBusEnable()) {
            BusProvider.getBus().register(this)
        }
        // The layout is inflated, and initView and bindEvent run, only when contentViewId() is
        // positive; initData and the status-bar setup run either way.
        if (contentViewId() > 0) {
            setContentView(contentViewId())
            initView(savedInstanceState)
            bindEvent()
        }
        initData()
        immerseUi()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message, so posted work cannot run after
        // destruction.
        uiHandler.removeCallbacksAndMessages(null)
        if (rxBusEnable()) {
            BusProvider.getBus().unregister(this)
        }
        SupportHelper.hideSoftInput(mDecorView)
        mDecorView = null
    }

    fun immerseUi() {
        if (immerseUiEnable()) {
            mDecorView = window.decorView
            mDecorView?.run {
                viewTreeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener)
                // Once the system makes the bars visible again, for example after a swipe, this
                // listener hides them again.
                setOnSystemUiVisibilityChangeListener { visibility ->
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        autoSystemUi()
                    }
                }
            }
        } else {
            initStatusBar()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            autoSystemUi()
        }
    }

    /**
     * Used when immersive mode is off: a fully transparent status bar (alpha 0) with dark status
     * text.
     */
    override fun initStatusBar() {
        statusBarColorForImageView()
        statusText(true)
    }

    /**
     * Sets the flags that hide both bars and keep them sticky. It also detaches the layout
     * listener, so the keyboard check runs only until the first time this is called.
     */
    private fun autoSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mDecorView?.run {
                systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                viewTreeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener)
            }
        }
    }

    // Hides the system bars again once the soft keyboard no longer covers the window
    private val mGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        mDecorView?.run {
            val r = Rect()
            getWindowVisibleDisplayFrame(r)
            val dm: DisplayMetrics = resources.displayMetrics
            // Gives how much of the window is covered from below. With density 3.0 the threshold
            // is 300 px: a 2400 px root with r.bottom 2300 gives 100, which hides the bars;
            // r.bottom 1500 gives 900, which is treated as an open keyboard and leaves them.
            val heightDifference = rootView.height - r.bottom
            if (heightDifference <= 100 * dm.density) {
                autoSystemUi()
            }
        }
    }

    fun statusBarColor(@ColorRes color: Int) {
        statusBarColorForSwipeBack(color, 0)
    }

    fun statusBarColorForSwipeBack(@ColorRes color: Int, alpha: Int) {
        StatusBarUtil.setColorForSwipeBack(context, ContextCompat.getColor(context, color), alpha)
    }

    fun statusBarColorForImageView() {
        statusBarTranslucentForImageView(0)
    }

    fun statusBarTranslucentForImageView(alpha: Int) {
        StatusBarUtil.setTranslucentForImageViewInFragment(context, alpha, null)
    }

    fun statusText(dark: Boolean) {
        val flag: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, true asks for dark status-bar icons; below API 23 the method
            // does nothing.
            flag = if (dark) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            val decorView = window.decorView
            decorView.systemUiVisibility = flag or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    fun toast(msg: String) {
        ToastHelper.DEFAULT.show(msg)
    }

    /**
     * The dialog is created once and reused, and it cannot be dismissed by touching outside it. An
     * empty message falls back to a fixed default title.
     */
    override fun showLoading(message: String) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(context)
            loadingDialog?.run {
                setCanceledOnTouchOutside(false)
            }
        }
        if (!TextUtils.isEmpty(message)) {
            loadingDialog?.setTitle(message)
        } else {
            loadingDialog?.setTitle("加载中")
        }
        loadingDialog?.show()
    }

    override fun hideLoading() {
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog?.dismiss()
        }
    }

    /**
     * Has no effect until showLoading has created the dialog.
     */
    fun updateLoadMsg(message: String) {
        if (loadingDialog != null) {
            loadingDialog?.setTitle(message)
        }
    }

    /**
     * Starts the activity, optionally finishes this one, then applies the XConf start animations.
     */
    fun startActivity(intent: Intent, finish: Boolean) {
        startActivity(intent)
        if (finish) {
            finish()
        }
        overridePendingTransition(
            XConf.enterAnim2Start,
            XConf.exitAnim2Start
        )
    }

    /**
     * Every finish, including the one from startActivity, applies the XConf finish animations.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            XConf.enterAnim2Finish,
            XConf.exitAnim2Finish
        )
    }
}
