/*
 * Builds a checkout screen from four separate network requests: a banner carousel, a three-item
 * top grid, a menu list and a paged bottom list. Each response shows or hides its own section. Two
 * page counters hold the only paging state. dataViewPage advances through the top grid each time
 * "more" is pressed and wraps back to 0. dataView1Page is reset by the type radio group, raised by
 * load-more and lowered again when a load fails. Item clicks open detail or class fragments
 * through the parent fragment.
 */
package com.selretro.wisdom.ui.two

import android.majiaqi.lib.common.base.MSupportFragment
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.os.Bundle
import android.view.View

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.Banner
import com.selretro.wisdom.result.CheckoutBannerResult
import com.selretro.wisdom.result.TestMenusResult
import com.selretro.wisdom.result.VertuResult
import com.selretro.wisdom.tools.refreshStyle
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.zhouwei.mzbanner.MZBannerView
import com.zhouwei.mzbanner.holder.MZHolderCreator

import com.selretro.wisdom.ui.one.HomeBannerViewHolder

import kotlinx.android.synthetic.main.check_out_main_fragment.*
import kotlinx.android.synthetic.main.check_out_main_fragment.view.*

import java.util.ArrayList

class CheckoutFragment : CommonFragment() {

    /**
     * Page index for the bottom list; 0 means the first page, and queryBottomData then replaces
     * the list instead of appending to it.
     */
    private var dataView1Page = 0
    /**
     * Page index for the top grid's next request, advanced only after a non-empty successful
     * response.
     */
    private var dataViewPage = 0
    /**
     * Nullable because findViewById may return nothing, so the banner setup later runs through
     * ?.run.
     */
    private var mzBannerView: MZBannerView<Banner>? = null

    private lateinit var mCheckoutTopAdapter: CheckoutTopAdapter
    private lateinit var mCheckoutBottomAdapter: CheckoutBottomAdapter
    private lateinit var mMenuAdapter: MenuAdapter

    override fun contentViewId() = R.layout.check_out_main_fragment

    override fun initView(savedInstanceState: Bundle?) {
        mzBannerView = view?.findViewById(R.id.mBannerView)
        mCheckoutTopAdapter = CheckoutTopAdapter()
        // Three columns match the limit of 3 that queryTopData requests, so one page fills one
        // row.
        dataView.layoutManager = GridLayoutManager(context, 3)
        dataView.adapter = mCheckoutTopAdapter
        dataView.isNestedScrollingEnabled = false
        // The parent fragment must be an MSupportFragment: with no parent nothing opens, and with
        // any other parent type the cast throws.
        mCheckoutTopAdapter.setOnItemClickListener { item, position ->
            (parentFragment as MSupportFragment?)?.start(TestDetailsFragment.newInstance(item.id))
        }

        mCheckoutBottomAdapter = CheckoutBottomAdapter()
        dataView1.layoutManager = LinearLayoutManager(context)
        dataView1.adapter = mCheckoutBottomAdapter
        dataView1.isNestedScrollingEnabled = false
        mCheckoutBottomAdapter.setOnItemClickListener { item, position ->
            (parentFragment as MSupportFragment?)?.start(TestDetailsFragment.newInstance(item.id))
        }
        // a new type starts again from the first page
        typeGroup.setOnCheckedChangeListener { _, i ->
            dataView1Page = 0
            queryBottomData()
        }
        refreshLayout.refreshStyle(false, true)
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                // The page is raised before the request; onFail in queryBottomData lowers it
                // again.
                ++dataView1Page
                queryBottomData()
            }
        })

        mMenuAdapter = MenuAdapter()
        menusView.isNestedScrollingEnabled = false
        menusView.adapter = mMenuAdapter
        mMenuAdapter.setOnItemClickListener { item, position ->
            (parentFragment as MSupportFragment?)?.start(TestClassFragment.newInstance(item.id))
        }
    }

    override fun bindEvent() {
        // Each press loads the page that the previous successful response set, so the grid cycles
        // through the server's pages.
        btnMore.setOnClickListener {
            queryTopData()
        }
    }

    override fun initData() {
        queryBanner()
        queryTopData()
        queryMenus()
        // The bottom list's first load comes from the radio group's change listener, which resets
        // the page to 0, not from a direct call.
        typeGroup.check(R.id.typeDate)
    }

    private fun queryTopData() {
        Config.Http.dataApi.getVertuPayList(ArrayMap<String, Any>().apply {
            put("page", dataViewPage)
            put("limit", 3)
            put("memberId", Config.SP["user_Id",""])
        })
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object :XSubscriber<VertuResult>(){
                override fun onSuccess(data: VertuResult) {
                    if (data.isSuccess) {
                        // An empty list hides the whole top section; an unsuccessful response
                        // changes nothing.
                        if (!Kits.XEmpty.check(data.list)) {
                            dataViewLayout.visibility = View.VISIBLE
                            // Example with pages = 3: successive presses request pages 0, 1, 2 and
                            // 3, and after that 3 < 3 is false, so the next request goes back to
                            // 0.
                            dataViewPage = if (dataViewPage < data.pages) (dataViewPage + 1) else 0
                            mCheckoutTopAdapter.refresh(data.list)
                        } else {
                            dataViewLayout.visibility = View.GONE
                        }
                    }
                }
            })
    }

    private fun queryMenus() {
        Config.Http.dataApi.getVertuTypeList(ArrayMap<String, Any>())
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object :XSubscriber<TestMenusResult>(){
                override fun onSuccess(data: TestMenusResult) {
                    // A null or empty list hides the menu row.
                    if (data.list.isNullOrEmpty()) {
                        requireView().menusView.visibility = View.GONE
                    } else {//通过接口返回
                        requireView().menusView.visibility = View.VISIBLE
                        mMenuAdapter.refresh(data.list)
                    }
                }
            })
    }

    private fun queryBottomData() {
        Config.Http.dataApi.getVertuRecommList(ArrayMap<String, Any>().apply {
            put("page", dataView1Page)
            put("limit", 10)
            put("memberId", Config.SP["user_Id",""])
        }.also {
            // Only one flag is sent: dateFlag when the date button is checked, otherwise testFlag,
            // each with the value "1".
            if(typeGroup.checkedRadioButtonId == R.id.typeDate)it.put("dateFlag","1")
            else it.put("testFlag","1")
        })
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object :XSubscriber<VertuResult>(){
                override fun onSuccess(data: VertuResult) {
                    // This branch runs before isSuccess is checked, so any returned list is
                    // applied to the adapter: it replaces the contents on page 0 and is appended
                    // on later pages.
                    if (dataView1Page == 0) {
                        mCheckoutBottomAdapter.refresh(data.list)
                    } else {
                        mCheckoutBottomAdapter.append(data.list)
                    }
                    // The load-more indicator is finished on every success, whether or not the
                    // response reports success.
                    refreshLayout.finishLoadmore()
                    if (data.isSuccess) {
                        // A full page of 10 means more may exist: 10 items keep load-more on,
                        // while 7 items turn it off. When isSuccess is false, the previous setting
                        // stays.
                        val hasMore = data.list.size >= 10
                        refreshLayout.setEnableLoadmore(hasMore)
                        refreshLayout.setAutoLoadMore(hasMore)
                    }
                }
                // A failure must also finish the indicator, or the load-more spinner would keep
                // running.
                override fun onFail(error: NetError) {
                    super.onFail(error)
                    refreshLayout.finishLoadmore()
                    // A failed load-more gives its page back, so the next one asks for it again.
                    if (dataView1Page > 0) --dataView1Page
                }
            })
    }

    private fun queryBanner() {
        Config.Http.dataApi.getVertuBannerList(ArrayMap<String, Any>())
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<CheckoutBannerResult>() {
                override fun onSuccess(data: CheckoutBannerResult) {
                    if (Kits.XEmpty.check(data.list)) {
                        requireView().mBannerLayout.visibility = View.GONE
                    } else {//通过接口返回
                        requireView().mBannerLayout.visibility = View.VISIBLE
                        // Each entry from the response is wrapped in a Banner, because the
                        // carousel pages are typed on Banner.
                        val banner: MutableList<Banner> = ArrayList()
                        for (s in data.list) {
                            banner.add(Banner(s))
                        }
                        mzBannerView?.run {
                            setPages(banner,
                                MZHolderCreator<HomeBannerViewHolder> { HomeBannerViewHolder(null) })
                            setDuration(4000)
                            // Looping is turned on only when there are two or more pages.
                            setCanLoop(banner.size > 1)
                            start()
                        }
                    }
                }
            })
    }

}
