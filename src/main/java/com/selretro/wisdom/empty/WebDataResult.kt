/*
 * BaseResult response carrying a list of TextWebData entries, empty by default.
 */
package com.selretro.wisdom.empty

import com.selretro.wisdom.result.BaseResult

class WebDataResult : BaseResult() {
    val list: List<TextWebData> = mutableListOf()
}
