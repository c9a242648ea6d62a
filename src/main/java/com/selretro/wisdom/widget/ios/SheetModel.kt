/*
 * Contract for a sheet entry: a string id, a display name and an int resource id.
 */
package com.selretro.wisdom.widget.ios

interface SheetModel {
    val itemId: String
    val itemName: String
    val resId: Int
}
