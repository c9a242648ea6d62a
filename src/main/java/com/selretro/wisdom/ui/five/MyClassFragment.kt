/*
 * Shows the signed-in member's purchased courses as a list. initView sets up the header and the
 * refresh layout, and bindEvent attaches the adapter, the empty view and the row click. initData
 * then loads the orders for the stored member id and passes them to that adapter. Tapping a row
 * opens ClassDetailFragment with that order's courseId.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.os.Bundle

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassOrder
import com.selretro.wisdom.result.ClassOrderResult
import com.selretro.wisdom.tools.refreshStyle
import com.selretro.wisdom.ui.one.ClassDetailFragment
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

import kotlinx.android.synthetic.main.my_class_fragment.*

class MyClassFragment : CommonFragment() {

    // Assigned in bindEvent. The success callback in initData writes into it, so the adapter must
    // exist before that response arrives; otherwise the lateinit access throws.
    private lateinit var mMyClassAdapter: MyClassAdapter

    override fun contentViewId(): Int {
        return R.layout.my_class_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
        ivReturn.setOnClickListener {
            pop()
        }
        tvPageName.text = "我的已购"

        refreshStyle(refreshLayout, true, false)

        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                refreshLayout?.finishRefreshing()
            }
        })
    }

    override fun bindEvent() {
        dataView.layoutManager = LinearLayoutManager(context)
        mMyClassAdapter = MyClassAdapter()
        dataView.adapter = mMyClassAdapter

        // Each row is one ClassOrder, and only its courseId is passed on to the detail page.
        mMyClassAdapter.setOnItemClickListener(object : XBaseAdapter.OnItemClickListener<ClassOrder> {
            override fun onItemClick(item: ClassOrder, position: Int) {
                start(ClassDetailFragment.newInstances(item.courseId))
            }
        })

        dataView.setEmptyView(empty_view)
    }

    override fun initData() {
        val map = ArrayMap<String, Any>()
        // memberId is read from stored settings under user_Id on every call, so the request
        // follows whichever member is currently saved.
        map["memberId"] = Config.SP.get("user_Id", "")
        Config.Http
            .dataApi
            .courseOrderList(map)
            .compose(bindToLifecycle())//绑定生命周期避免内存泄漏
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<ClassOrderResult>() {
                override fun onSuccess(data: ClassOrderResult) {
                    // Only the success path touches the list; any other outcome leaves the rows it
                    // already shows.
                    mMyClassAdapter.refresh(data.list)
                }
            })
    }

}
