/*
 * Shows a paged, searchable list of schools, either recruitment places or school districts
 * depending on the "type" argument. initData reads the type, sets the title and starts a refresh.
 * The refresh listener from initView then drives queryData, which reads the shared page, type and
 * search text. The success callback picks the list matching the type, and replaces or appends rows
 * depending on whether page is 0. It then enables load-more only while full pages of 10 keep
 * arriving.
 */
package com.selretro.wisdom.ui.four

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.SchoolResult
import com.selretro.wisdom.tools.refreshStyle
import com.selretro.wisdom.ui.login.BaseWebActivity
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

import io.reactivex.Flowable

import kotlinx.android.synthetic.main.all_school_fragment.*

/**
 * 全部学校
 */
class AllSchoolFragment : CommonFragment() {

    companion object {
        /**
         * The type is stored under the "type" key that initData reads back, where "1" selects
         * recruitment places and any other value selects districts.
         */
        fun newInstance(type: String): AllSchoolFragment = AllSchoolFragment().apply {
            val bundle = Bundle()
            bundle.putString("type", type)
            arguments = bundle
        }
    }

    // An empty value, as when no argument was given, takes the district branch everywhere it is
    // tested.
    private var type = ""

    private lateinit var mMemoryAdapter: MemoryAdapter

    override fun initView(savedInstanceState: Bundle?) {
        refreshLayout.refreshStyle(true, true)
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                // Resetting to page 0 makes onSuccess replace the list instead of appending to it.
                page = 0
                queryData()
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                // The page is raised before the request so it asks for the next page, and onFail
                // lowers it again.
                page++
                queryData()
            }
        })
        mMemoryAdapter = MemoryAdapter()
        dataView.setAdapter(mMemoryAdapter)
        dataView.layoutManager = LinearLayoutManager(context)
        dataView.isNestedScrollingEnabled = false
        dataView.emptyView = empty_view

        // Tapping a row opens a web page titled with the school's name and loading its
        // introduction URL.
        mMemoryAdapter.setOnItemClickListener { item, _ ->
            startActivity(BaseWebActivity.newInstance(item.name, item.introductionUrl))
        }
    }

    override fun contentViewId(): Int = R.layout.all_school_fragment

    override fun swipeBackEnable(): Boolean = true

    override fun bindEvent() {
        ivReturn.setOnClickListener {
            pop()
        }
        // Releasing Enter starts a refresh, so a search always restarts at page 0 with the current
        // text. Returning false leaves the key event unconsumed.
        searchKey.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                refreshLayout.startRefresh()
            }
            false
        }
    }

    override fun initData() {
        type = arguments?.getString("type") ?: ""
        if (TextUtils.equals("1", type)) {
            tvPageName.text = "招生地点"
        } else {
            tvPageName.text = "学区展示"
        }
        // This works only because initView has already set the refresh listener that calls
        // queryData.
        refreshLayout.startRefresh()
    }


    // Zero-based page index shared by the refresh listener and the request callbacks.
    private var page = 0

    private fun queryData() {
        val params = ArrayMap<String, Any>()
        params["page"] = page
        // This page size matches the threshold of 10 that onSuccess uses to decide whether more
        // pages may exist.
        params["limit"] = 10
        params["searchKey"] = searchKey.text.toString()
        Flowable.just(type)
            .flatMap {
                if (TextUtils.equals("1", type)) {
                    Config.Http.dataApi.getSchoolList(params)
                } else {
                    Config.Http.dataApi.getSchoolList(params)
                }
            }
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<SchoolResult>() {
                override fun onSuccess(data: SchoolResult) {
                    val schools = if (TextUtils.equals("1", type)) {
                        data.recruit
                    } else {
                        data.district
                    }
                    // Page 0 means a fresh load, which replaces the rows and ends the refresh
                    // animation; later pages append and end the load-more animation.
                    if (page == 0) {
                        mMemoryAdapter.refresh(schools)
                        refreshLayout?.finishRefreshing()
                    } else {
                        mMemoryAdapter.append(schools)
                        refreshLayout?.finishLoadmore()
                    }
                    // Load-more settings change only when the result reports success; otherwise
                    // the previous setting stays.
                    if (data.isSuccess) {
                        // A full page suggests more data. For example, 7 rows turns load-more off,
                        // while 10 rows keeps it on, and if the next page comes back empty it
                        // turns off then.
                        val hasMore = schools.size >= 10
                        refreshLayout.setEnableLoadmore(hasMore)
                        refreshLayout.setAutoLoadMore(hasMore)
                    }
                }

                override fun onFail(error: NetError) {
                    super.onFail(error)
                    refreshLayout?.finishRefreshing()
                    refreshLayout?.finishLoadmore()
                    // A failed load-more gives its page back, so the next one asks for it again.
                    if (page > 0) page--
                }
            })
    }
}
