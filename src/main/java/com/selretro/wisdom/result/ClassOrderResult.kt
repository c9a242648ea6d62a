/*
 * Holds ClassOrder entries as a read-only List that starts as an empty mutable list.
 */
package com.selretro.wisdom.result

import com.selretro.wisdom.empty.ClassOrder

// 课程订单
class ClassOrderResult : BaseResult() {
    var list: List<ClassOrder> = mutableListOf()
}
