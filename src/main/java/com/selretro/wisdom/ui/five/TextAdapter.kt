/*
 * Lists TextWebData items as text rows from text_view_layout. Each row shows only the item's
 * problems field, in the name view.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup

import com.selretro.wisdom.R
import com.selretro.wisdom.empty.TextWebData

class TextAdapter : XBaseAdapter<TextWebData>() {


    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int) =
        XViewHolder(buildHolderView(viewGroup, R.layout.text_view_layout))

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: TextWebData, position: Int) {
        viewHolder.setText(R.id.name, data.problems)
    }

}
