/*
 * Shows a paged test list filtered by the selected menu type and by a radio group, inside a
 * pull-to-refresh layout. bindEvent reads typeId from the argument, and initData checks typeTime
 * and loads the menus. Once the menus load, the entry matching typeId is selected and a refresh
 * starts. Every refresh resets page to 0 and each load-more raises it, and both call
 * queryBottomData. Tapping a menu entry changes typeId and refreshes, and tapping a list row opens
 * its details.
 */
package com.selretro.wisdom.ui.two

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.TestMenusResult
import com.selretro.wisdom.result.VertuResult
import com.selretro.wisdom.tools.refreshStyle
import com.selretro.wisdom.widget.ListRecyclerView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

/**
 * Argument key under which newInstance stores the type id and bindEvent reads it back.
 */
private const val TYPE_ID = "typeId"

class TestClassFragment : CommonFragment() {
    override fun contentViewId(): Int = R.layout.test_class_fragment
    /**
     * Zero-based page sent with each list request; it is reset to 0 on refresh, raised by
     * load-more and lowered again when a load-more fails.
     */
    private var page = 0

    /**
     * Type id sent with each list request; it is empty without an argument and is later replaced
     * by the id of a clicked menu entry.
     */
    private var typeId: String = ""

    private lateinit var mMenuClassAdapter: MenuClassAdapter
    private lateinit var mCheckoutBottomAdapter: CheckoutBottomAdapter


    companion object {
        fun newInstance(typeId: String) = TestClassFragment().apply {
            arguments = Bundle().apply { putString(TYPE_ID, typeId) }
        }
    }

    override fun initView(bundle: Bundle?) {
        view!!.findViewById<ImageView>(R.id.ivReturn).setOnClickListener { pop() }
        view!!.findViewById<TextView>(R.id.tvPageName).text = "智慧测试"
        // Changing the checked button reruns the list from page 0, because the button decides
        // whether dateFlag or testFlag is sent.
        view!!.findViewById<RadioGroup>(R.id.typeGroup).setOnCheckedChangeListener { _, _ -> view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh() }
        view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).refreshStyle(true, true)
        view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                page += 1
                queryBottomData()
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                page = 0
                queryBottomData()
            }
        })

        mCheckoutBottomAdapter = CheckoutBottomAdapter()
        view!!.findViewById<ListRecyclerView>(R.id.dataView).layoutManager = LinearLayoutManager(getContext())
        view!!.findViewById<ListRecyclerView>(R.id.dataView).adapter = mCheckoutBottomAdapter
        view!!.findViewById<ListRecyclerView>(R.id.dataView).setEmptyView(view!!.findViewById<View>(R.id.empty_view))

        mCheckoutBottomAdapter.setOnItemClickListener { item, _ -> start(TestDetailsFragment.newInstance(item.id)) }


        mMenuClassAdapter = MenuClassAdapter()
        view!!.findViewById<RecyclerView>(R.id.menusView).adapter = mMenuClassAdapter
        view!!.findViewById<RecyclerView>(R.id.menusView).layoutManager = LinearLayoutManager(getContext())
        // The clicked position becomes the highlighted menu and its id becomes the filter before
        // the list reloads.
        mMenuClassAdapter.setOnItemClickListener { item, position ->
            typeId = mMenuClassAdapter.check(position).id
            view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()
        }
    }

    override fun bindEvent() {
        // A missing argument leaves typeId as an empty string rather than null.
        typeId = arguments?.getString(TYPE_ID) ?: ""
    }

    override fun initData() {
        view!!.findViewById<RadioButton>(R.id.typeTime).isChecked = true
        queryMenus()
    }


    private fun queryMenus() {
        Config.Http.dataApi.getVertuTypeList(ArrayMap()).compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers()).subscribe(object : XSubscriber<TestMenusResult>() {
                override fun onSuccess(data: TestMenusResult) {
                    // An empty menu list leaves both adapters untouched, so no list query starts
                    // from here.
                    if (data.list.isNotEmpty()) {
                        mMenuClassAdapter.refresh(data.list)
                        // Only the highlight follows the matching id; the returned entry is
                        // ignored, so typeId is not changed here.
                        mMenuClassAdapter.check(typeId)
                        view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).startRefresh()
                    }
                }
            })
    }

    private fun queryBottomData() {
        // The query holds the page, a fixed limit of 10, the stored user_Id with an empty default,
        // typeId, and exactly one of dateFlag or testFlag set to "1".
        val map = ArrayMap<String, Any>()
        map["page"] = page
        map["limit"] = 10
        map["memberId"] = Config.SP.get("user_Id", "");
        map["typeId"] = typeId
        if (view!!.findViewById<RadioGroup>(R.id.typeGroup).checkedRadioButtonId == R.id.typeTime) {
            map["dateFlag"] = "1"
        } else {
            map["testFlag"] = "1"
        }
        Config.Http.dataApi.getVertuListByType(map).compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers()).subscribe(object : XSubscriber<VertuResult>() {
                override fun onSuccess(data: VertuResult) {
                    // Page 0 replaces the rows and ends the refresh indicator, while later pages
                    // append and end the load-more indicator.
                    if (page == 0) {
                        mCheckoutBottomAdapter.refresh(data.list)
                        view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                    } else {
                        mCheckoutBottomAdapter.append(data.list)
                        view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                    }
                    if (data.isSuccess) {
                        // A full page counts as a sign that more rows may follow; for example, 7
                        // rows turn load-more off, but exactly 10 rows on the last page still
                        // allow one more load-more.
                        val hasMore = data.list.size >= 10
                        view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setEnableLoadmore(hasMore)
                        view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).setAutoLoadMore(hasMore)
                    }

                }

                override fun onFail(error: NetError) {
                    super.onFail(error)
                    // Either a refresh or a load-more may have failed, so both indicators are ended,
                    // and a failed load-more gives its page back.
                    view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishRefreshing()
                    view!!.findViewById<TwinklingRefreshLayout>(R.id.refreshLayout).finishLoadmore()
                    if (page > 0) page -= 1
                }
            })
    }
}
