/*
 * Shows one category's classes as a paged list with pull-to-refresh and load-more. The category
 * comes in as a HomeLabel argument, and its id is used as the typeId for every request. A refresh
 * sets page to 0 and replaces the list. A load-more raises page and appends the results, and a
 * failed load-more lowers page again. Tapping an item opens ClassDetailFragment on a host fragment
 * chosen from this fragment's parents.
 */
package com.selretro.wisdom.ui.one

import android.majiaqi.lib.common.base.MSupportFragment
import android.majiaqi.lib.common.event.BusProvider
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.os.Bundle

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassData
import com.selretro.wisdom.empty.HomeLabel
import com.selretro.wisdom.empty.RxVipNotice
import com.selretro.wisdom.result.ClassDataResult
import com.selretro.wisdom.tools.refreshStyle
import com.selretro.wisdom.widget.ListRecyclerView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

class HomeClassListFragment : CommonFragment() {

    private lateinit var mVerticalAdapter: VerticalAdapter
    /**
     * Index of the last requested page. 0 means a fresh load, and onSuccess uses it to choose
     * between replacing and appending.
     */
    private var page: Int = 0
    private var queryType: String = ""

    override fun contentViewId(): Int {
        return R.layout.comment_refresh_list_view
    }

    companion object {
        /**
         * Creates the fragment with its label stored under "label". initData reads the label back
         * from that key.
         */
        fun newInstances(label: HomeLabel): HomeClassListFragment {
            return HomeClassListFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("label", label)
                }
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        mVerticalAdapter = VerticalAdapter()
        view!!.findViewById<ListRecyclerView>(R.id.dataView).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<ListRecyclerView>(R.id.dataView).adapter = mVerticalAdapter
        view!!.findViewById<ListRecyclerView>(R.id.dataView).setEmptyView(view!!.findViewById(R.id.empty_view))
        mVerticalAdapter.setOnItemClickListener(object : XBaseAdapter.OnItemClickListener<ClassData> {
            override fun onItemClick(item: ClassData, position: Int) {
                // When this list sits directly inside HomeAllClassFragment, that fragment opens
                // the detail screen. Otherwise the grandparent is used, for example whatever hosts
                // HomeClassTabFragment. If there is no such parent, host is null and nothing
                // opens.
                val host = if (parentFragment is HomeAllClassFragment) parentFragment as? MSupportFragment
                else (parentFragment?.parentFragment as MSupportFragment?)
                host?.start(
                    ClassDetailFragment.newInstances(
                        item.id
                    )
                )
            }

        })
        // Only the refresh listener below sends requests. startRefresh in initData depends on that
        // listener already being set here.
        view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).refreshStyle(true, true)
        view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                page = 0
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
        (arguments?.getSerializable("label") as? HomeLabel)?.apply {
            // queryType has to be set before startRefresh, because the first request built by
            // queryData reads it.
            queryType = id
            view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()

            // Sends the label's payType on the event bus every time initData runs with a label.
            BusProvider.getBus().post(RxVipNotice(payType))
        }
    }

    private fun queryData() {
        val param = ArrayMap<String, Any>()
        // The stored user id is sent as memberId, or an empty string when none is saved.
        param["memberId"] = Config.SP.get("user_Id", "")
        param["typeId"] = queryType
        param["page"] = page
        // This page size is the 10 that the full-page check in onSuccess compares against.
        param["limit"] = 10
        Config.Http.getDataApi()
            .getCourseListAll(param)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<ClassDataResult>() {
                override fun onSuccess(result: ClassDataResult) {
                    // This test reads page when the response arrives, so it uses whatever value
                    // the refresh or load-more listener set last.
                    if (page == 0) {
                        mVerticalAdapter.refresh(result.data)
                        // Uses a safe call, so a missing view on the refresh path causes no crash.
                        view?.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)?.finishRefreshing()
                    } else {
                        mVerticalAdapter.append(result.data)
                        view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                    }
                    if (result.isSuccess) {
                        // Load-more is enabled only when the response holds a full page of 10 items.
                        // When isSuccess is false, the previous setting stays.
                        val loadMore = result.data.size >= 10
                        view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setEnableLoadmore(loadMore)
                        view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setAutoLoadMore(loadMore)
                    }

                }

                override fun onFail(error: NetError) {
                    super.onFail(error)
                    // Ends both indicators, because the failed request may have come from either
                    // refresh or load-more.
                    view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                    view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                    // A failed load-more gives its page back, so the next one asks for it again.
                    if (page > 0) page--
                }

            })
    }

    override fun bindEvent() {

    }
}
