package com.selretro.wisdom.empty

import com.selretro.wisdom.widget.ios.LabelData

class Label(var labelId: String,
            var labelName: String) : LabelData() {

    override fun getItemName(): String = labelName
    override fun getItemId(): String? = labelId
    /**
     * There is no icon resource, so items show only their labelName.
     */
    override fun getResId(): Int = 0

    companion object

}
