/*
 * Adds a HomeLabel list, empty by default, to BaseResult's code and msg.
 */
package com.selretro.wisdom.result

import com.selretro.wisdom.empty.HomeLabel

class HomeLabelResult : BaseResult() {
    var list: MutableList<HomeLabel> = mutableListOf()
}
