/*
 * Sets up a pull-to-refresh list screen that loads no data. initView styles the refresh layout and
 * gives it a listener that ends every refresh immediately, while bindEvent and initData do
 * nothing.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.fragment.CommonFragment
import android.os.Bundle

import com.selretro.wisdom.R
import com.selretro.wisdom.tools.refreshStyle
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

class MyMessageFragment : CommonFragment() {

    override fun contentViewId(): Int {
        return R.layout.comment_refresh_list_view
    }

    override fun bindEvent() {
    }

    override fun initData() {
    }

    override fun initView(savedInstanceState: Bundle?) {

        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).refreshStyle(
            true, false
        )

        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(
            object : RefreshListenerAdapter() {
                override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                    super.onRefresh(refreshLayout)
                    // The refresh is ended at once because no query runs behind it, so the loading
                    // indicator does not stay shown.
                    refreshLayout?.finishRefreshing()
                }
            })
    }

}
