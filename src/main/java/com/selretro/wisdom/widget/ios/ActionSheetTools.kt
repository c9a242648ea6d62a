/*
 * Builds and shows bottom action sheets over a list of LabelData. One variant forwards the picked
 * item to the caller's listener, and the other writes it straight into a TextView. Both give the
 * cancel text and the item text the same t3 color.
 */
package com.selretro.wisdom.widget.ios

import android.content.Context
import android.text.TextUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selretro.wisdom.R

class ActionSheetTools {
    fun showBottomSelectView(
        context: Context,
        title: String,
        data: List<LabelData>,
        clickListener: OnItemClickListener<LabelData>
    ) {
        // The title bar is shown only when TextUtils.isEmpty reports the title as non-empty.
        ActionSheetDialog(context, data, null)
            .isTitleShow(!TextUtils.isEmpty(title))
            .title(title)
            .cancelText(
                ContextCompat.getColor(
                    context,
                    R.color.t3
                )
            )
            .itemTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.t3
                )
            )
            .setOnOperationItemClickL(clickListener)
            .show()
    }

    fun showBottomSelectView(
        context: Context,
        data: List<LabelData>,
        textView: TextView
    ) {
        ActionSheetDialog(context, data, null)
            .isTitleShow(false)
            .cancelText(
                ContextCompat.getColor(
                    context,
                    R.color.t3
                )
            )
            .itemTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.t3
                )
            )
            .setOnOperationItemClickL(object :
                OnItemClickListener<LabelData> {
                // Stores the item's id in the view tag and its name as the text, so code reading
                // this TextView later can get the chosen id back from the tag.
                override fun onItemResult(data: LabelData) {
                    textView.tag = data.itemId
                    textView.text = data.itemName
                }


            })
            .show()
    }
}
