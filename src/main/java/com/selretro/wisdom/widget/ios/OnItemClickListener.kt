/*
 * Callback that receives the item a user picked from a sheet.
 */
package com.selretro.wisdom.widget.ios

interface OnItemClickListener <T>{
    fun onItemResult(data: T)
}
