/*
 * Binds menu entries to rows and highlights the row whose position equals index with a white
 * background and theme-colored text, while other rows use the background and t3 colors. The
 * selection changes only through the two check overloads, which redraw all rows and return the
 * selected entry.
 */
package com.selretro.wisdom.ui.two

import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.text.TextUtils
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.selretro.wisdom.R
import com.selretro.wisdom.result.TestMenus

class MenuClassAdapter : XBaseAdapter<TestMenus>() {

    private var index = 0

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.test_menu_class_adapter_view))
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: TestMenus, position: Int) {
        viewHolder.setText(R.id.test_menu2, data.name)
            .setBackgroundResource(R.id.test_menu2, if (index == position) R.color.white else R.color.background)
            .setTextColor(R.id.test_menu2, ContextCompat.getColor(viewHolder.context, if (index == position) R.color.themeColor else R.color.t3))
    }


    /**
     * With no matching id, index keeps its previous value, and a later match overrides an earlier
     * one.
     */
    fun check(id: String): TestMenus {
        data.forEachIndexed { index, menu ->
            if (TextUtils.equals(menu.id, id)) {
                this.index = index
            }
        }
        notifyDataSetChanged()
        return data[index]
    }

    fun check(index: Int): TestMenus {
        this.index = index
        notifyDataSetChanged()
        return data[index]
    }
}
