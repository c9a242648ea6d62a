/*
 * Carries a ClassData list beside the code and msg inherited from BaseResult.
 */
package com.selretro.wisdom.result

import com.selretro.wisdom.empty.ClassData

/**
 * 课程列表
 */
class ClassDataResult : BaseResult() {
    val data: MutableList<ClassData> = mutableListOf()
}
