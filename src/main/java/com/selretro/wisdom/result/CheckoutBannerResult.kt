/*
 * Adds a list of banner strings, empty by default, to BaseResult's code and msg.
 */
package com.selretro.wisdom.result

// 轮播图
class CheckoutBannerResult : BaseResult() {
    val list: MutableList<String> = mutableListOf()
}
