/*
 * A screen inflates its layout, wraps it for swipe-back, and then runs its setup hooks in order
 * once the view exists. Dialog work is sent to the main thread through uiHandler. The handler's
 * pending posts and the loading dialog are both cleared when the view is destroyed. The input
 * checks share one toast path, and navigation goes through CommonActivity when that is the host.
 */
package android.majiaqi.lib.common.fragment

import android.content.Intent
import android.majiaqi.lib.common.activity.CommonActivity
import android.majiaqi.lib.common.base.MSupportFragment
import android.majiaqi.lib.common.event.BusProvider
import android.majiaqi.lib.common.imp.ICommonView
import android.majiaqi.lib.tools.other.ToastHelper
import android.majiaqi.lib.ui.LoadingDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout

/**
 * Fragment base of the app's screens: inflates contentViewId(), then runs initView, bindEvent
 * and initData once the view exists; offers toast, loading dialog and input checks.
 */
abstract class CommonFragment : MSupportFragment(), ICommonView {

    /**
     * Posts on this handler are removed in onDestroyView, so queued dialog updates do not run
     * after the view is gone.
     */
    val uiHandler = Handler(Looper.getMainLooper())

    private var loadingDialog: LoadingDialog? = null

    override fun rxBusEnable(): Boolean = false

    override fun swipeBackEnable(): Boolean = false

    override fun immerseUiEnable(): Boolean = false

    override fun initStatusBar() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(contentViewId(), container, false)
        // The flag has to be set before attachToSwipeBack, which reads it to decide whether to
        // wrap the view.
        setSwipeBackEnable(swipeBackEnable())
        return attachToSwipeBack(v)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (rxBusEnable()) {
            BusProvider.getBus().register(this)
        }
        // The hooks run after the view exists, in the order initView, bindEvent, initData.
        initView(savedInstanceState)
        bindEvent()
        initData()
    }

    override fun onDestroyView() {
        if (rxBusEnable()) {
            BusProvider.getBus().unregister(this)
        }
        // Pending posts are dropped first, so none of them can reopen the dialog after it is
        // dismissed.
        uiHandler.removeCallbacksAndMessages(null)
        loadingDialog?.dismiss()
        loadingDialog = null
        super.onDestroyView()
    }

    private fun onMain(action: () -> Unit) {
        // On the main thread the action runs at once; otherwise it is posted through uiHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else uiHandler.post(action)
    }

    override fun showLoading(message: String) = onMain {
        val activity = activity ?: return@onMain
        // Nothing is shown without an activity, while it is finishing, or while the fragment is
        // detached.
        if (activity.isFinishing || !isAdded) return@onMain
        // The dialog is created once and reused; later calls only change its title.
        val dialog = loadingDialog ?: LoadingDialog(activity).also {
            it.setCanceledOnTouchOutside(false)
            loadingDialog = it
        }
        // An empty message falls back to the default title.
        dialog.setTitle(if (TextUtils.isEmpty(message)) "加载中" else message)
        dialog.show()
    }

    override fun hideLoading() = onMain {
        loadingDialog?.let { if (it.isShowing) it.dismiss() }
    }

    fun updateLoadMsg(message: String) = onMain {
        loadingDialog?.setTitle(message)
    }

    fun toast(msg: String) {
        ToastHelper.DEFAULT.show(msg)
    }

    /**
     * On the JVM both this extension and toast(msg) would compile to toast(String), so this one
     * gets its own name.
     */
    @JvmName("toastSelf")
    fun String.toast() {
        ToastHelper.DEFAULT.show(this)
    }

    /** True if the view's text is empty. */
    fun isNull(view: TextView?): Boolean = TextUtils.isEmpty(view?.text)

    /** True, with a toast of msg, if the view's text is empty. */
    fun isNull(view: TextView?, msg: String): Boolean = isNull(view?.text?.toString(), msg)

    /** True, with a toast of msg, if the string is null or empty. */
    fun isNull(str: String?, msg: String): Boolean {
        // Null or "" shows msg and returns true; "a" returns false without a toast.
        if (TextUtils.isEmpty(str)) {
            toast(msg)
            return true
        }
        return false
    }

    /** The common refresh style: progress header, floating refresh, fixed heights. */
    fun refreshStyle(layout: TwinklingRefreshLayout, refreshEnable: Boolean, loadMoreEnable: Boolean) {
        layout.setHeaderView(ProgressLayout(layout.context))
        layout.setFloatRefresh(true)
        layout.setOverScrollRefreshShow(false)
        // The header, its maximum and the overscroll all use the same height of 100.
        layout.setHeaderHeight(100f)
        layout.setMaxHeadHeight(100f)
        layout.setOverScrollHeight(100f)
        layout.setEnableRefresh(refreshEnable)
        layout.setEnableLoadmore(loadMoreEnable)
        layout.setAutoLoadMore(loadMoreEnable)
    }

    fun <T : View> findViewById(@IdRes id: Int): T? {
        // The result is null while no view exists, i.e. before onCreateView or after
        // onDestroyView.
        val root: View? = view
        return root?.findViewById(id)
    }

    /** Starts the intent from the host activity, finishing it when asked. */
    fun startActivity(intent: Intent, finish: Boolean) {
        // A CommonActivity host handles both the start and the finish; any other host starts the
        // intent here and finishes itself only when asked.
        val host = activity as? CommonActivity
        if (host != null) {
            host.startActivity(intent, finish)
        } else {
            startActivity(intent)
            if (finish) activity?.finish()
        }
    }
}
