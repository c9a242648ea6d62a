/*
 * Carries a ClassData list on top of BaseResult's code and success check.
 */
package com.selretro.wisdom.result

import com.selretro.wisdom.empty.ClassData

class LearnLabelResult : BaseResult() {
    val data: MutableList<ClassData> = mutableListOf()
}
