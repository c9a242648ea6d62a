/*
 * Binds CashPrintLog withdrawal records into cash_print_adapter rows. Each row shows the amount
 * with a leading minus sign, the apply date, the status text from getStatusName, the bank name and
 * the card number as stored.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup

import com.selretro.wisdom.R

class CashPrintAdapter : XBaseAdapter<CashPrintLog>() {
    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.cash_print_adapter))
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: CashPrintLog, position: Int) {
        // The minus is joined as text, so a cashPrice of 100 is shown as "-100".
        viewHolder.setText(R.id.moneyView,"-"+data.cashPrice)
            .setText(R.id.applyTime,data.createDate)
            .setText(R.id.resultV,data.getStatusName())
            .setText(R.id.bankName,data.bankName)
            .setText(R.id.bankId,data.bankCard)
    }
}
