/*
 * Combines banners with named, grouped ClassData lists, and tags each group with an orientation
 * string; isSuccess from BaseResult is true only when code equals "0".
 */
package com.selretro.wisdom.result

import com.selretro.wisdom.empty.Banner
import com.selretro.wisdom.empty.ClassData

class HomeDataResult : BaseResult() {
    var bannerData: MutableList<Banner> = mutableListOf()
    var group: MutableList<DataGroup> = mutableListOf()

    /**
     * All fields default to empty, and the companion constants give the two orientation strings.
     */
    data class DataGroup(var groupId: String = "", var groupName: String = "", var orientation: String = "", var data: MutableList<ClassData> = mutableListOf()) {
        companion object {
            const val vertical = "vertical"// 竖向
            const val horizontal = "horizontal"// 横向
        }
    }
}
