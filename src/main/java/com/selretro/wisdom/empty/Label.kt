/*
 * Adapts a label id and name to LabelData as itemId and itemName, with resId fixed at 0.
 */
package com.selretro.wisdom.empty

import com.selretro.wisdom.widget.ios.LabelData

class Label(var labelId: String,
            var labelName: String) : LabelData() {

    override val itemName: String get() = labelName
    override val itemId: String get() = labelId
    override val resId: Int get() = 0

    companion object

}
