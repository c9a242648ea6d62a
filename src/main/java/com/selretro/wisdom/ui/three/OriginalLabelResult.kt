/*
 * Server response holding the category list, which is empty by default.
 */
package com.selretro.wisdom.ui.three

import com.selretro.wisdom.result.BaseResult

class OriginalLabelResult : BaseResult() {
    /**原创分类*/
    val list: List<OriginalLabel> = arrayListOf()
}
