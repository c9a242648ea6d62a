package com.selretro.wisdom.ui.three

import com.selretro.wisdom.result.BaseResult

/**
 *@功能：原创分页
 */

class OriginalResult : BaseResult() {
    /**原创*/
    val data: List<Original> = arrayListOf()
}
