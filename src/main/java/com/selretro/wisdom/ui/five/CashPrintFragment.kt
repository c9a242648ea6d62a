/*
 * Shows the current member's cash-withdrawal records in a list. initView sets up the back button,
 * the page title, and the list view with its adapter and empty view. initData then makes one
 * request keyed by the stored member id and hands the returned records to that adapter. The
 * adapter is lateinit, so initView has to run before the response arrives.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.widget.ListRecyclerView

class CashPrintFragment :CommonFragment() {

    private lateinit var mCashPrintAdapter:CashPrintAdapter

    override fun initView(savedInstanceState: Bundle?) {

        requireView().findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            pop()
        }

        requireView().findViewById<TextView>(R.id.tvPageName).apply {
            text="提现记录"
        }

        // The adapter is created here, before the list view gets it below and before initData's
        // callback uses it.
        mCashPrintAdapter= CashPrintAdapter()
        requireView().findViewById<ListRecyclerView>(R.id.dataView).apply {
            layoutManager= LinearLayoutManager(this@CashPrintFragment.context)
        }
        requireView().findViewById<ListRecyclerView>(R.id.dataView).apply {
            adapter= mCashPrintAdapter
        }
        // Registers the layout's empty_view with the list view, so there is something to show when
        // no records come back.
        requireView().findViewById<ListRecyclerView>(R.id.dataView).setEmptyView(requireView().findViewById<View>(R.id.empty_view))
    }

    override fun initData() {

        val params= ArrayMap<String,Any>()
        params["memberId"]=Config.SP["user_Id",""]
        Config.Http.dataApi.getCashPrint(params)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<CashPrintLog.CashPrintLogResult>(){
                override fun onSuccess(data: CashPrintLog.CashPrintLogResult) {
                    // The whole returned list goes to refresh, not append, so each load replaces
                    // what was shown.
                    mCashPrintAdapter.refresh(data.list)
                }
            })
    }


    override fun contentViewId(): Int {
        return R.layout.cash_print_fragment
    }

    override fun bindEvent() {

    }
}
