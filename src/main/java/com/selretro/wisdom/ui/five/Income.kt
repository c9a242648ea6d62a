/*
 * Holds one income entry's price, name and pay date, listed by IncomeResult.
 */
package com.selretro.wisdom.ui.five

import com.selretro.wisdom.result.BaseResult

class Income {
    var price: String = ""
    var name: String = ""
    var payDate: String = ""
    class IncomeResult : BaseResult() {
        val list = mutableListOf<Income>()
    }
}
