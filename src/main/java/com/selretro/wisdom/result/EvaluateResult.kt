/*
 * Adds a list of ClassData.Evaluate items to BaseResult's code and msg.
 */
package com.selretro.wisdom.result

import com.selretro.wisdom.empty.ClassData

class EvaluateResult : BaseResult() {
    val evaluate: MutableList<ClassData.Evaluate> = mutableListOf()
}
