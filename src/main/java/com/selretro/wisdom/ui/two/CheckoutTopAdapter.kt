/*
 * Binds each TestEmpty item into a grid cell by loading its image with corners rounded by
 * Config.imageRound and setting its price text.
 */
package com.selretro.wisdom.ui.two

import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup
import android.widget.ImageView

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.TestEmpty

class CheckoutTopAdapter : XBaseAdapter<TestEmpty>() {

    /**
     * The white color resource fills both option slots of the loader.
     */
    private val option = ILoader.Options(R.color.white, R.color.white)

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.checkout_horizontal_adapter_view))
    }

    /**
     * A null image is passed as an empty string, so the loader is still called and the options
     * apply.
     */
    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: TestEmpty, position: Int) {
        ILFactory.getLoader()
            .loadCorner(
                data.image?:"",
                viewHolder.getView<ImageView>(R.id.image),
                Config.imageRound,
                option
            )
        viewHolder.setText(R.id.price,data.price)
    }

}
