/*
 * Wraps one nullable ClassData, which stays null until set, so callers must check it.
 */
package com.selretro.wisdom.result

import com.selretro.wisdom.empty.ClassData

/**
 * 课程详情
 */
class ClassDetailResult : BaseResult() {
    var data: ClassData? = null
}
