/*
 * Shows the income detail page: initView sets up a vertical list with an empty view, a back button
 * that pops this screen and a fixed title, and initData requests the current member's income
 * entries and passes the returned list to IncomeAdapter. mIncomeAdapter is lateinit, so initView
 * must have run before a response is handled.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.widget.ListRecyclerView

class IncomeFragment : CommonFragment() {

    private lateinit var mIncomeAdapter: IncomeAdapter

    override fun contentViewId(): Int = R.layout.income_layout
    override fun bindEvent() {

    }

    override fun initView(savedInstanceState: Bundle?) {
        mIncomeAdapter = IncomeAdapter()
        requireView().findViewById<ListRecyclerView>(R.id.dataView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<ListRecyclerView>(R.id.dataView).adapter = mIncomeAdapter
        requireView().findViewById<ListRecyclerView>(R.id.dataView).setEmptyView(
            requireView().findViewById(R.id.empty_view)
        )
        requireView().findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            pop()
        }
        requireView().findViewById<TextView>(R.id.tvPageName).text = "收入明细"
    }

    override fun initData() {
        val arrayMap = ArrayMap<String, Any>()
        // The member id is read from stored preferences under user_Id, with an empty string as the
        // default when none is saved.
        arrayMap["memberId"] = Config.SP["user_Id", ""]
        Config.Http.dataApi.getShouruList(arrayMap)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<Income.IncomeResult>() {
                override fun onSuccess(data: Income.IncomeResult) {
                    // Only success is overridden here; failures go to XSubscriber's own handling,
                    // and this method does not touch the list then.
                    mIncomeAdapter.refresh(data.list)
                }

            })
    }
}
