/*
 * Binds each ClassData item to one row of a vertical list. The cover image is loaded with corners
 * rounded to Config.imageRound, using an option built from two white color resources. The title,
 * description, price and play count are then filled in through chained setters on the same holder.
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

class PayClassAdapter : XBaseAdapter<ClassData>() {
    private val option: ILoader.Options = ILoader.Options(R.color.white, R.color.white)
    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(
            buildHolderView(
                viewGroup,
                R.layout.vertical_adapter_view
            )
        )
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: ClassData, position: Int) {
        // A null image URL or description is replaced with an empty string before binding, so the
        // loader and setText never get null from these fields.
        ILFactory.getLoader()
            .loadCorner(
                data.image ?: "",
                viewHolder.getView<ImageView>(R.id.ivImage),
                Config.imageRound,
                option
            )
        // A price above 0, for example 99, shows "￥99" on a white background. A price of 0 or less
        // shows "免费" on the label_theme_line drawable. The play count gets a "次" suffix, so 120
        // becomes "120次".
        viewHolder.setText(R.id.tvTitle, data.title)
            .setText(R.id.tvDescribe, data.describes ?: "")
            .setText(R.id.tvPrice, if (data.price > 0) "￥${data.price}" else "免费")
            .setBackgroundResource(
                R.id.tvPrice,
                if (data.price > 0) R.color.white else R.drawable.label_theme_line
            )
            .setText(R.id.tvPlayCount, "${data.playCount}次")
    }
}
