/*
 * Shows a pull-to-refresh list layout with no data. Any refresh is finished at once, and initData
 * and bindEvent do nothing.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.fragment.CommonFragment
import android.os.Bundle
import com.selretro.wisdom.R
import com.selretro.wisdom.tools.refreshStyle
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

class SystemMessageFragment : CommonFragment() {

    override fun initView(savedInstanceState: Bundle?) {
        // Applies the shared refresh styling before the listener is attached.
        refreshStyle(requireView().findViewById(R.id.refreshLayout), true, false)
        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout);
                // Ends the refresh at once so the indicator does not keep spinning; the safe call
                // skips this when the layout argument is null.
                refreshLayout?.finishRefreshing()
            }
        })


    }

    override fun initData() {
    }

    override fun bindEvent() {
    }

    override fun contentViewId() = R.layout.comment_refresh_list_view

}
