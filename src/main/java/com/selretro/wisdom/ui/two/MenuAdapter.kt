/*
 * Binds each TestMenus item into a menu cell by loading its network image and setting its name
 * text.
 */
package com.selretro.wisdom.ui.two

import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup
import android.widget.ImageView

import com.selretro.wisdom.R
import com.selretro.wisdom.result.TestMenus

class MenuAdapter : XBaseAdapter<TestMenus>() {

    /**
     * The white color resource fills both option slots of the loader.
     */
    private val option = ILoader.Options(R.color.white, R.color.white)

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.test_menu_adapter_view))
    }

    /**
     * loadNet takes the ImageView before the URL, the reverse of loadCorner's order; a null image
     * becomes an empty string.
     */
    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: TestMenus, position: Int) {
        ILFactory.getLoader()
            .loadNet(
                viewHolder.getView<ImageView>(R.id.image),
                data.image?:"",
                option
            )
        viewHolder.setText(R.id.name,data.name)
    }

}
