/*
 * Response model that adds order info and order code strings to BaseResult.
 */
package com.selretro.wisdom.wxapi

import com.selretro.wisdom.result.BaseResult

class AliPayResult : BaseResult() {
    val orderInfo:String =""
    val orderCode:String=""

}
