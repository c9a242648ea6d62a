/*
 * Binds BankCard items into rows inflated from bank_card_adapter_view. Each row gets a background
 * colour chosen from its position, plus the bank name and a card number passed through
 * RegularUtils.replaceBank.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.tools.other.RegularUtils
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup

import com.selretro.wisdom.R

class BankCardAdapter : XBaseAdapter<BankCard>() {

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(
            buildHolderView(
                viewGroup,
                R.layout.bank_card_adapter_view
            )
        )
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: BankCard, position: Int) {
        // Card backgrounds cycle blue, red, green by position
        when (position % 3) {
            // For a non-negative position, position % 3 is 0, 1 or 2, so one branch runs for each
            // row. For example, position 4 gives 4 % 3 = 1 and a red card.
            0 -> {
                viewHolder.setBackgroundResource(R.id.background, R.drawable.bank_blue)
            }
            1 -> {
                viewHolder.setBackgroundResource(R.id.background, R.drawable.bank_red)
            }
            2 -> {
                viewHolder.setBackgroundResource(R.id.background, R.drawable.bank_green)
            }
        }
        // Only the card number goes through RegularUtils.replaceBank; the bank name is shown
        // exactly as stored.
        viewHolder.setText(R.id.bankName, data.bankName)
            .setText(
                R.id.bankId,
                RegularUtils.replaceBank(data.bankCard)
            )
    }
}
