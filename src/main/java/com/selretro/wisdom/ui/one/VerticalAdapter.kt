/*
 * Binds each course record into one vertical row: a rounded cover image, title, description,
 * price, fee label and play count.
 */
package com.selretro.wisdom.ui.one

import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup
import android.widget.ImageView
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassData

class VerticalAdapter : XBaseAdapter<ClassData>() {
    /**
     * One options object is shared by every row's image load.
     */
    private val option = ILoader.Options(R.color.white,R.color.white)
    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup,R.layout.vertical_adapter_view))
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: ClassData, position: Int) {
        // A missing image path is passed to the loader as an empty string rather than null.
        ILFactory.getLoader().loadCorner(data.image?:"",viewHolder.getView<ImageView>(R.id.ivImage),Config.imageRound,option)
        // The price label is hidden when the price is zero or less, so free courses show no
        // number. The play count gets the 次 suffix.
        viewHolder.setText(R.id.tvTitle,data.title)
            .setText(R.id.tvContent,data.describes?:"")
            .setText(R.id.tvPrice,data.price.toString())
            .setVisibility(R.id.tvPrice,data.price>0)
            .setText(R.id.tvLabel,data.feeStatus?:"")
            .setText(R.id.tvPlayCount,data.playCount.toString()+"次")
    }
}
