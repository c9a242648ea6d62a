/*
 * BaseResult response adding a VIP card's price, card value and remarks.
 */
package com.selretro.wisdom.empty

import com.selretro.wisdom.result.BaseResult

class VipCardInfo : BaseResult() {
    var price: Double = 0.toDouble()
    var vipCard: String = ""
    var remarks: String = ""
}
