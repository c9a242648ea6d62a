/*
 * Pairs a page count, zero by default, with a list of TestEmpty items.
 */
package com.selretro.wisdom.result

/**
 * 题库-测评列表
 */
class VertuResult : BaseResult() {
    var pages = 0
    val list: MutableList<TestEmpty> = mutableListOf()
}
