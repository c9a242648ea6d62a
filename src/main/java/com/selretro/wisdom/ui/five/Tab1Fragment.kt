/*
 * Shows a list of cards from the material-list endpoint and opens a BaseWebActivity with the
 * tapped card's title and introductionUrl. initView creates Card1Adapter and wires up the back
 * button, the list and the click handler. initData then requests the list and refreshes that
 * adapter, so onSuccess depends on initView having assigned it.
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

class Tab1Fragment : CommonFragment() {

    override fun contentViewId(): Int = R.layout.my_tab_1_fragmet

    override fun swipeBackEnable(): Boolean = true

    override fun initView(savedInstanceState: Bundle?) {
        ivReturn.setOnClickListener {
            pop()
        }
        // The title is set in code because this layout is shared with Tab2Fragment, which sets its
        // own title.
        tvPageName.text = "每日素材"
        mCard1Adapter = Card1Adapter()
        dataView.adapter = mCard1Adapter
        // empty_view stands in for the list while the adapter has no items, including the time
        // before the request returns.
        dataView.setEmptyView(empty_view)
        mCard1Adapter.onItemClickListener =
            object : XBaseAdapter.OnItemClickListener<CardData> {
                override fun onItemClick(item: CardData, position: Int) {
                    startActivity(BaseWebActivity.newInstance(item.title, item.introductionUrl))
                }
            }
    }

    override fun initData() {
        Config.Http.getDataApi()
            .getMaterialList(ArrayMap())
            .compose(bindToLifecycle())
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<CardData.CardDataResult>() {
                override fun onSuccess(data: CardData.CardDataResult) {
                    mCard1Adapter.refresh(data.list)
                }

            })
    }

    override fun bindEvent() {
    }

    private lateinit var mCard1Adapter: Card1Adapter

}
