/*
 * Searches courses by keyword and shows them in pages of ten, with pull-to-refresh starting again
 * at page zero and load-more moving to the next page. Pressing Enter in the search box starts a
 * refresh. The refresh listener sets the page and then calls queryData, so the shared page field
 * must hold the right value before each request goes out. queryData sends the keyword, page, limit
 * and stored member id. Its response replaces the list on page zero and appends to it otherwise.
 * Tapping a row opens the detail screen for that course's id.
 */
package com.selretro.wisdom.ui.one

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassData
import com.selretro.wisdom.result.SearchResult
import com.selretro.wisdom.tools.refreshStyle
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import kotlinx.android.synthetic.main.search_class_fragment.*

class SearchClassFragment : CommonFragment() {

    private lateinit var mAdapter: VerticalAdapter

    // Zero-based index of the page being requested. Refresh sets it to 0 and load-more adds one. A
    // blank or failed load-more takes that step back, so the next attempt asks for the same page
    // again.
    private var page = 0
    override fun initView(savedInstanceState: Bundle?) {
        ivReturn.setOnClickListener {
            pop()
        }
        // The search starts only on the key-up of Enter, so one press gives one search, not one
        // for the down and one for the up. Returning false still passes the key event on to the
        // text field.
        searchKey.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                refreshLayout.startRefresh()
            }
            false
        }
        refreshStyle(refreshLayout,true,true)
        refreshLayout.setOnRefreshListener(object:RefreshListenerAdapter(){
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                page = 0
                queryData()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                // For example, after page 0 has loaded, load-more asks for page 1. If that request
                // fails, page goes back to 0.
                page++
                queryData()
            }

        })
        mAdapter = VerticalAdapter()
        dataView.adapter = mAdapter
        dataView.layoutManager = LinearLayoutManager(context)
        dataView.setEmptyView(empty_view)
        mAdapter.setOnItemClickListener(object : XBaseAdapter.OnItemClickListener<ClassData> {
            override fun onItemClick(item: ClassData, position: Int) {
                // The detail fragment is pushed on top of this one, so the search results stay in
                // place for when the user comes back.
                start(ClassDetailFragment.newInstances(item.id))
            }
        })
    }

    private fun queryData(){
        val keyword = searchKey.text.toString()
        Kits.XKeyboard.hideKeyboard(searchKey)
        // With a blank keyword nothing is requested; the indicator is ended and a load-more
        // gives its page back.
        if (TextUtils.isEmpty(keyword)){
            refreshLayout.finishRefreshing()
            refreshLayout.finishLoadmore()
            if (page > 0) page--
            return
        }
        val map = ArrayMap<String,Any>()
        map["searchKey"] = keyword
        map["page"] = page
        // This size must match the 10 used to judge a full page when the response comes back.
        map["limit"] = 10
        map["memberId"] = Config.SP["user_Id",""]
        Config.Http.dataApi.quertSerchCourseList(map)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object :XSubscriber<SearchResult>(){
                override fun onSuccess(data: SearchResult) {
                    // The page value alone decides which indicator is ended and whether rows
                    // replace or extend the list. This happens even when the result does not
                    // report success.
                    if (page == 0){
                        refreshLayout.finishRefreshing()
                        mAdapter.refresh(data.data)
                    }else{
                        refreshLayout.finishLoadmore()
                        mAdapter.append(data.data)
                    }
                    if (data.isSuccess){
                        // A full page of ten rows means more may follow. For example, 7 rows turn
                        // off both manual and automatic load-more. These flags change only on a
                        // successful result.
                        refreshLayout.setEnableLoadmore(data.data.size >= 10)
                        refreshLayout.setAutoLoadMore(data.data.size >= 10)
                    }
                }

                override fun onFail(error: NetError) {
                    super.onFail(error)
                    // Either indicator may be running, so both are ended, and a failed load-more
                    // gives its page back.
                    refreshLayout.finishRefreshing()
                    refreshLayout.finishLoadmore()
                    if (page > 0) page--
                }
            })
    }

    override fun bindEvent() {
    }

    override fun initData() {
    }

    override fun contentViewId(): Int = R.layout.search_class_fragment

    override fun swipeBackEnable(): Boolean =  true
}
