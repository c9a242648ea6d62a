/*
 * Lists the member's bank cards and returns the tapped card to the screen that opened this one.
 * initData starts a refresh, the refresh listener calls queryBank, and a successful response
 * replaces the adapter's contents. Returning from AppendBankFragment with RESULT_OK triggers the
 * same refresh path again. Tapping a card puts it under the key "card", sets RESULT_OK and pops
 * this fragment.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.collection.ArrayMap
import androidx.recyclerview.widget.LinearLayoutManager

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.tools.refreshStyle
import com.selretro.wisdom.widget.ListRecyclerView
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

class BankManagerFragment : CommonFragment() {
    override fun contentViewId(): Int {
        return R.layout.bank_manager_fragment
    }

    override fun initView(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.ivReturn)!!.setOnClickListener {
            pop()
        }
        findViewById<TextView>(R.id.tvPageName)!!.text = "银行卡管理"
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)!!.refreshStyle(true, false)
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)!!.setOnRefreshListener(object :
            RefreshListenerAdapter() {

            // No paging: a load-more gesture is finished at once without fetching anything.
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                refreshLayout?.finishLoadmore()
            }

            // Pull-down and the startRefresh calls in initData and onFragmentResult all arrive
            // here, so queryBank is the one place the list is loaded.
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
                queryBank()
            }
        })
        findViewById<ListRecyclerView>(R.id.mDataView)!!.layoutManager =
            LinearLayoutManager(context)
        // The adapter is created here, and queryBank's callbacks and the item click listener use
        // it. Because mBankCardAdapter is lateinit, touching it before initView runs throws.
        mBankCardAdapter = BankCardAdapter()
        findViewById<ListRecyclerView>(R.id.mDataView)!!.adapter = mBankCardAdapter
        findViewById<ListRecyclerView>(R.id.mDataView)!!.emptyView=findViewById(R.id.empty_view)
        mBankCardAdapter.setOnItemClickListener(object : XBaseAdapter.OnItemClickListener<BankCard> {
            override fun onItemClick(item: BankCard, position: Int) {
                val bundle = Bundle()
                // The key "card" must match the key CashOutFragment reads in its onFragmentResult.
                bundle.putParcelable("card", item)
                setFragmentResult(RESULT_OK,bundle)
                pop()
            }
        })
    }

    private lateinit var mBankCardAdapter: BankCardAdapter
    override fun bindEvent() {
        findViewById<Button>(R.id.appendBank)!!.setOnClickListener {
            // Request code 1 is the value onFragmentResult checks before reloading.
            startForResult(AppendBankFragment(),1)
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Reloads only when the append screen returned RESULT_OK with a non-null bundle; backing
        // out leaves the current list as it is.
        if (requestCode==1&&resultCode== RESULT_OK&&data!=null){
            findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)!!.startRefresh()
        }
    }

    override fun initData() {
        findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)!!.startRefresh()
    }

    private fun queryBank() {
        val map = ArrayMap<String, Any>()
        // The member id is read from Config.SP under "user_Id", with an empty string as the
        // default.
        map["memberId"] = Config.SP["user_Id", ""]
        Config.Http.dataApi.getMemberBank(map)
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<BankCardResult>() {
                override fun onSuccess(data: BankCardResult) {
                    // Both onSuccess and onFail call finishRefreshing, so the refresh indicator
                    // stops whatever the outcome.
                    findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)!!.finishRefreshing()
                    mBankCardAdapter.refresh(data.list)
                }

                override fun onFail(error: NetError) {
                    // A null error message is shown as an empty toast.
                    toast(error.message ?: "")
                    findViewById<TwinklingRefreshLayout>(R.id.refreshLayout)!!.finishRefreshing()
                }
            })
    }

    override fun rxBusEnable(): Boolean {
        return true
    }
}
