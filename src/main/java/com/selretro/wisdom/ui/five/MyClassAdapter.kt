/*
 * Binds each ClassOrder to a row: its image is loaded with rounded corners through the shared
 * image loader, and its text fields fill four text views.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup
import android.widget.ImageView
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassOrder

class MyClassAdapter : XBaseAdapter<ClassOrder>() {
    /**
     * One Options object, built once from two white colour resources, is reused for every row's
     * image load.
     */
    private val option: ILoader.Options = ILoader.Options(R.color.white, R.color.white)

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.my_class_adapter_view))
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: ClassOrder, position: Int) {
        // A null image becomes an empty string, so the loader always receives a non-null path.
        ILFactory.getLoader()
            .loadCorner(
                data.image ?: "",
                viewHolder.getView<ImageView>(R.id.imageView),
                Config.imageRound,
                option
            )

        // data.title goes into the view with id tTeacherName and describes into the one with id
        // title; a null describes is shown as empty text.
        viewHolder.setText(R.id.tTeacherName, data.title)
            .setText(R.id.title, data.describes ?: "")
            .setText(R.id.price, "￥" + data.price)
            .setText(R.id.payTime, "购买日期：" + data.payDate)
    }
}
