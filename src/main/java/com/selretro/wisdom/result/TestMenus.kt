package com.selretro.wisdom.result

/**
 * 题库-测评产品
 */
class TestMenus {
    var id = ""
    /**
     * Nullable, unlike id and name, so the image may be missing.
     */
    var image: String? = ""//配图
    var name = ""// 名称
}
