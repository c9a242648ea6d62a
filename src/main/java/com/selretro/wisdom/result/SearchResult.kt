/*
 * Holds a ClassData list in data beside BaseResult's code and msg.
 */
package com.selretro.wisdom.result

import com.selretro.wisdom.empty.ClassData

class SearchResult : BaseResult() {
    val data: MutableList<ClassData> = mutableListOf()
}
