/*
 * Binds each income record to one row of the income layout, writing its price, pay date and name
 * into three text views; every view type gets the same row layout.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup
import com.selretro.wisdom.R

class IncomeAdapter : XBaseAdapter<Income>() {
    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.income_adapter_view))
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: Income, position: Int) {
        viewHolder.setText(R.id.moneyView, data.price)
            .setText(R.id.applyTime, data.payDate)
            .setText(R.id.resultV, data.name)
    }
}
