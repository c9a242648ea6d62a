/*
 * Shows CardData items in the same card_adapter_view layout as Card1Adapter. Row0 holds the title,
 * and row1 and row2 hold the start and end dates, each after a fixed label.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup

import com.selretro.wisdom.R
import com.selretro.wisdom.empty.CardData

class Card2Adapter : XBaseAdapter<CardData>() {

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.card_adapter_view))
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: CardData, position: Int) {
        viewHolder.setText(R.id.row0,data.title)
            .setText(R.id.row1,"开始日期："+data.startDate)
            .setText(R.id.row2,"结束日期："+data.endDate)
    }
}
