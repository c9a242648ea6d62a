/*
 * Response for the member bank card query, whose card list starts empty rather than null.
 */
package com.selretro.wisdom.ui.five

import com.selretro.wisdom.result.BaseResult

class BankCardResult : BaseResult() {
    val list: MutableList<BankCard> = mutableListOf()
}
