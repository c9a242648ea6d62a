/*
 * Shows CardData items in card_adapter_view. Row0 holds the title, row1 holds a fixed label
 * followed by the author, and row2 holds the creation date.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup

import com.selretro.wisdom.R
import com.selretro.wisdom.empty.CardData

class Card1Adapter : XBaseAdapter<CardData>() {

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.card_adapter_view))
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: CardData, position: Int) {
        viewHolder.setText(R.id.row0,data.title)
            .setText(R.id.row1,"作者："+data.author)
            .setText(R.id.row2,data.createDate)
    }
}
