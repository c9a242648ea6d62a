package android.majiaqi.lib.common.imp

import android.os.Bundle
import androidx.annotation.LayoutRes

/** What CommonActivity and CommonFragment screens provide and offer. */
interface ICommonView {
    fun rxBusEnable(): Boolean

    fun immerseUiEnable(): Boolean

    fun swipeBackEnable(): Boolean

    fun initStatusBar()

    fun showLoading(message: String)

    fun hideLoading()

    /** The layout to inflate; 0 or less means none. */
    @LayoutRes
    fun contentViewId(): Int

    fun initView(savedInstanceState: Bundle?)

    fun bindEvent()

    fun initData()
}
