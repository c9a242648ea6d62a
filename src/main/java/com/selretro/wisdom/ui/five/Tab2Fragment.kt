/*
 * Same screen as Tab1Fragment on the shared my_tab_1_fragmet layout, but the list comes from the
 * active-list endpoint and Card2Adapter renders it. initView has to assign mCard2Adapter before
 * initData's response refreshes it. Tapping a card opens BaseWebActivity with that card's title
 * and introductionUrl.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.os.Bundle

import androidx.collection.ArrayMap

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.CardData
import com.selretro.wisdom.ui.login.BaseWebActivity

import kotlinx.android.synthetic.main.my_tab_1_fragmet.*

class Tab2Fragment : CommonFragment() {

    override fun contentViewId(): Int = R.layout.my_tab_1_fragmet

    override fun swipeBackEnable(): Boolean = true

    override fun initView(savedInstanceState: Bundle?) {
        ivReturn.setOnClickListener {
            pop()
        }
        tvPageName.text = "下线活动"
        mCard2Adapter = Card2Adapter()
        dataView.adapter = mCard2Adapter
        // The empty view stays visible until refresh supplies a non-empty list.
        dataView.setEmptyView(empty_view)
        mCard2Adapter.onItemClickListener =
            object : XBaseAdapter.OnItemClickListener<CardData> {
                override fun onItemClick(item: CardData, position: Int) {
                    startActivity(BaseWebActivity.newInstance(item.title, item.introductionUrl))
                }
            }
    }

    override fun initData() {
        Config.Http.getDataApi()
            .getActiveList(ArrayMap())
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<CardData.CardDataResult>() {
                override fun onSuccess(data: CardData.CardDataResult) {
                    mCard2Adapter.refresh(data.list)
                }

            })
    }

    override fun bindEvent() {
    }

    // Assigned in initView and read in onSuccess; reading it earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var mCard2Adapter: Card2Adapter

}
