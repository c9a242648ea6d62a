/*
 * Recycler adapter for a course's media catalogue, where every view type gets the same holder and
 * each row shows the item's title, file length and type label.
 */
package com.selretro.wisdom.ui.one

import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup
import com.selretro.wisdom.R
import com.selretro.wisdom.empty.ClassData

class CatalogueAdapter : XBaseAdapter<ClassData.MediaData>() {

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.catalogue_adapter_view))
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: ClassData.MediaData, position: Int) {
        viewHolder.setText(R.id.tvTitle, data.title)
            .setText(R.id.tvLength, data.fileLength)
            .setText(R.id.label, data.type)
    }
}
