/*
 * Response wrapper that holds nullable WeChat payment order fields in data.
 */
package com.selretro.wisdom.wxapi

import com.selretro.wisdom.result.BaseResult

class WxPayResult : BaseResult() {
val data: WxResult? = null
}
