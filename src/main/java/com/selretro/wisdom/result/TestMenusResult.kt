/*
 * Unlike most results here, it lacks BaseResult, so it has no code, msg or isSuccess.
 */
package com.selretro.wisdom.result

/**
 * 题库-测评产品
 */
class TestMenusResult {
    val list =  mutableListOf<TestMenus>()
}
