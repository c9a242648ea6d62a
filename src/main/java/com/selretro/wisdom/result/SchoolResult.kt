/*
 * Keeps two School lists, recruit and district, alongside BaseResult's code and msg.
 */
package com.selretro.wisdom.result

import com.selretro.wisdom.empty.School

class SchoolResult : BaseResult() {
    // 招生对象
    var recruit: MutableList<School> = mutableListOf()
    // 项目对接
    var district: MutableList<School> = mutableListOf()
}
