/*
 * Binds each School to a row of memory_adapter_view, loading its picture with rounded corners and
 * filling three text views.
 */
package com.selretro.wisdom.ui.four

import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.School

class MemoryAdapter : XBaseAdapter<School>() {

    /**
     * Built once and reused for every row, with white for both image states.
     */
    private val option = ILoader.Options(R.color.white, R.color.white)

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.memory_adapter_view))
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: School, position: Int) {
        // A null image becomes an empty string before it reaches the loader.
        ILFactory.getLoader().loadCorner(
            data.image.orEmpty(), viewHolder.getView(R.id.image), Config.imageRound,
            option
        )
        // The address goes into the title view and the region into the intro view.
        viewHolder
            .setText(R.id.name, data.name)
            .setText(R.id.title, data.address)
            .setText(R.id.intro, data.region)
    }
}
