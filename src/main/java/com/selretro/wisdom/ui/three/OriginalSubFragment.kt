/*
 * Shows one category of the original-content list as pages that can be refreshed and extended,
 * using the category type passed in when the fragment is created. Pull-to-refresh sets page to 0
 * and load-more increments it, and both then call queryData. queryData sends the type, the
 * parent's search key and the paging values to getOriginalList. Page 0 replaces the adapter
 * contents, and later pages are appended to them. Load-more stays enabled only while the server
 * returns full pages. Tapping a video item opens CycleVideoFragment on the grandparent fragment.
 */
package com.selretro.wisdom.ui.three

import android.majiaqi.lib.common.base.MSupportFragment
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.Banner
import com.selretro.wisdom.tools.refreshStyle
import com.selretro.wisdom.widget.ListRecyclerView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhouwei.mzbanner.MZBannerView

class OriginalSubFragment : CommonFragment() {

    private lateinit var mAdapter: OriginalAdapter
    private var mzBannerView: MZBannerView<Banner>? = null

    /**
     * Zero-based page index that is shared by the listeners and the response handler; 0 means the
     * result replaces the list rather than being added to it.
     */
    private var page = 0
    private val limit = 10
    /**
     * Filled from the arguments in initData and sent as typeId; it stays empty until then.
     */
    private var type = ""

    companion object {
        /**
         * The type is stored under "key", which is the same key initData reads back.
         */
        fun newInstances(type: String): OriginalSubFragment {
            val subFragment = OriginalSubFragment()
            subFragment.arguments = Bundle().apply {
                putString("key", type)
            }
            return subFragment
        }
    }

    override fun contentViewId(): Int {
        return R.layout.original_sub_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).refreshStyle(true, true)
        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object: RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                // Resetting page here makes onSuccess replace the adapter contents and end the
                // refresh spinner, not the load-more one.
                page = 0
                queryData()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                // The page is advanced before the request is sent, so onFail must decrement it if
                // the load fails.
                page += 1
                queryData()
            }
        })
        mzBannerView = view?.findViewById(R.id.mBannerView)
        mAdapter = OriginalAdapter()
        requireView().findViewById<ListRecyclerView>(R.id.dataView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<ListRecyclerView>(R.id.dataView).adapter = mAdapter
        // A zero change duration makes item updates redraw at once instead of cross-fading.
        requireView().findViewById<ListRecyclerView>(R.id.dataView).itemAnimator?.changeDuration = 0
        requireView().findViewById<ListRecyclerView>(R.id.dataView).setEmptyView(requireView().findViewById(R.id.empty_view))
        mAdapter.setCallback(object : OriginalAdapter.VideoCallback {
            // The cast to a nullable type means a missing grandparent does nothing, but a
            // grandparent of another type throws ClassCastException.
            override fun onPlay(thumbImage: String, url: String, content: String) {
                (parentFragment?.parentFragment as MSupportFragment?)?.start(CycleVideoFragment.newInstance(thumbImage, url, content))
            }
        })
    }

    override fun bindEvent() {

    }

    override fun onBackPressedSupport(): Boolean {
        return true
    }

    override fun initData() {
        // The type must be set before startRefresh, because the refresh listener goes on to call
        // queryData, which reads type.
        type = arguments?.getString("key").orEmpty()
        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()
    }

    /**
     * Restarts loading from page 0; queryData reads the search key from the parent again, so a
     * changed key is applied.
     */
    fun refresh() {
        requireView().findViewById<TwinklingRefreshLayout?>(R.id.refreshLayout)?.startRefresh()
    }

    private fun queryData() {
        // A null parent gives an empty search key, but a parent that is not OriginalFragment makes
        // the cast throw.
        val searchKey = (parentFragment as OriginalFragment?)?.getSearchKey().orEmpty()
        val map = ArrayMap<String, Any>()
        map["typeId"] = type
        map["searchKey"] = searchKey
        map["memberId"] = Config.SP.get("user_Id", "")
        map["myMemberId"] = ""
        map["page"] = page
        map["limit"] = limit
        Config.Http.dataApi
            .getOriginalList(map)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<OriginalResult>() {
                override fun onSuccess(data: OriginalResult) {
                    // The page value is read when the response arrives, so it decides whether the
                    // list is replaced or extended.
                    if (page == 0){
                        mAdapter.refresh(data.data)
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                    } else {
                        mAdapter.append(data.data)
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                    }
                    if (data.isSuccess) {
                        // With limit 10, a response of 10 items keeps load-more on, while 7 items
                        // turns it off; when isSuccess is false the previous setting is kept.
                        val isLoadable = data.data.size >= limit
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setAutoLoadMore(isLoadable)
                        requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setEnableLoadmore(isLoadable)
                    }
                }

                override fun onFail(error: NetError) {
                    super.onFail(error)
                    // Both spinners are stopped because the failure handler cannot tell whether a
                    // refresh or a load-more started the request.
                    requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                    requireView().findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                    // A failed load-more gives its page back, so the next one asks for it again.
                    if (page > 0) page -= 1
                }
            })
    }
}
