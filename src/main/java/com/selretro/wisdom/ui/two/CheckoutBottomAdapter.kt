/*
 * Binds TestEmpty items to rows that show a rounded image, a title, a description, a price label
 * and a play count. Items whose payType is "0" are shown as free; all others show their price.
 */
package com.selretro.wisdom.ui.two

import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.ImageView

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.TestEmpty

class CheckoutBottomAdapter: XBaseAdapter<TestEmpty>() {

    /**
     * White is used both as the placeholder and as the error image for the rounded thumbnail.
     */
    private val option = ILoader.Options(R.color.white, R.color.white)

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.checkout_vertical_adapter_view))
    }

    override fun onBindMyViewHolder(
        viewHolder: XViewHolder,
        data: TestEmpty,
        position: Int
    ) {
        // A null image becomes an empty string before loading, and the corner radius comes from
        // Config.imageRound.
        ILFactory.getLoader().loadCorner(
            data.image.orEmpty(),
            viewHolder.getView<ImageView>(R.id.ivImage),
            Config.imageRound,
            option
        )
        // When payType is exactly "0", the price label reads 免费 on the theme outline; otherwise it
        // shows ￥ followed by the price on a white card. For example, a price of 9.9 shows ￥9.9,
        // and a testNum of 120 shows 120人已测.
        viewHolder.setText(R.id.tvTitle, data.name)
            .setText(R.id.tvTask, data.describes.orEmpty())
            .setText(R.id.tvPrice, if (TextUtils.equals("0", data.payType)) "免费" else "￥${data.price}")
            .setBackgroundResource(R.id.tvPrice, if (TextUtils.equals("0", data.payType)) R.drawable.label_theme_line else R.drawable.adapter_card_white)
            .setText(R.id.tvPlayCount, "${data.testNum}人已测")
    }
}
