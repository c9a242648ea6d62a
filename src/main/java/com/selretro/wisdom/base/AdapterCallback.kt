package com.selretro.wisdom.base

import android.view.View

/**
 * Reports a click on a view inside an adapter row, with the row's data and position.
 */
interface AdapterCallback<T> {
    fun itemViewClick(v: View, data: T, position: Int)
}
