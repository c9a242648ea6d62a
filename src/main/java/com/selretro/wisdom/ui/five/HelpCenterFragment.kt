/*
 * Shows a paged list of help topics with pull-to-refresh and load-more, and opens a tapped topic
 * in BaseWebActivity with its problems and introductionUrl values. The refresh listener sets page
 * and calls queryData, which sends page and limit. The response is put into the adapter and the
 * matching indicator is stopped. initData only starts the refresh layout, so the first load runs
 * through the same onRefresh path.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.TextWebData
import com.selretro.wisdom.empty.WebDataResult
import com.selretro.wisdom.tools.refreshStyle
import com.selretro.wisdom.ui.login.BaseWebActivity
import com.selretro.wisdom.widget.ListRecyclerView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

class HelpCenterFragment :CommonFragment() {

    /**
     * Refresh resets page to 0 and load-more adds one (taken back if that load fails), so page 0
     * always means a fresh load.
     */
    private var page=0

    /**
     * Sent as the page size with every request.
     */
    private var limit=10

    /**
     * Set in initView; the success callback for both refresh and load-more uses it.
     */
    private lateinit var mTextAdapter: TextAdapter

    override fun initView(savedInstanceState: Bundle?) {

        requireView().findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            pop()
        }

        requireView().findViewById<TextView>(R.id.tvPageName).apply {
            text="帮助中心"
        }

        mTextAdapter=TextAdapter()
        requireView().findViewById<ListRecyclerView>(R.id.dataView).apply {
            layoutManager=LinearLayoutManager(this@HelpCenterFragment.context)
        }
        requireView().findViewById<ListRecyclerView>(R.id.dataView).apply {
            adapter=mTextAdapter
        }
        requireView().findViewById<ListRecyclerView>(R.id.dataView).setEmptyView(requireView().findViewById<View>(R.id.empty_view))

        // Each topic opens in a separate web activity rather than in this fragment's stack.
        mTextAdapter.setOnItemClickListener(object : XBaseAdapter.OnItemClickListener<TextWebData>{
            override fun onItemClick(item: TextWebData, position: Int) {
                startActivity(BaseWebActivity.newInstance(item.problems,item.introductionUrl))
            }
        })

        refreshStyle(requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout),true,true)
        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                // Resetting to 0 makes the next response replace the list instead of being
                // appended to it.
                page=0
                queryData()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                page++
                queryData()
            }
        })
    }

    override fun initData() {
        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()
    }

    /**
     * page is read again when the response arrives, not when the request is sent, so the choice
     * between refresh and append follows its value at that moment.
     */
    private fun queryData(){

        val param=ArrayMap<String,Any>()
        param["page"]=page
        param["limit"]=limit
        Config.Http.dataApi.getHpleList(param)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<WebDataResult>(){
                override fun onSuccess(data: WebDataResult) {
                    // For example, after a refresh and two successful load-mores, the adapter
                    // holds three responses' lists, the last two appended in order.
                    if (page == 0) mTextAdapter.refresh(data.list) else mTextAdapter.append(data.list)
                    // a load-more request has its own indicator to stop
                    if (page == 0) {
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                    } else {
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                    }
                }

                override fun onFail(error: NetError) {
                    // The base handling runs first, and then the indicator and page are dealt with
                    // here.
                    super.onFail(error)
                    // the indicator stops as on success; a failed page is asked for again next time
                    if (page == 0) {
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                    } else {
                        // If a load-more from 1 to 2 fails, page drops back to 1, so the next
                        // load-more asks for 2 again.
                        page--
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                    }
                }
            })
    }



    override fun contentViewId(): Int {
        return R.layout.help_center_fragment
    }

    override fun bindEvent() {

    }
}
