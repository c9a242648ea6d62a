/*
 * Binds each Notice to a row of notice_adapter_view: its headUrl is loaded as a circular image,
 * and its name, date and content are set as texts.
 */
package com.selretro.wisdom.ui.five

import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.ViewGroup
import android.widget.ImageView

import com.selretro.wisdom.R

class NoticeAdapter : XBaseAdapter<Notice>() {

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.notice_adapter_view))
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: Notice, position: Int) {
        // A null headUrl becomes an empty string before loading, and the same icon resource is
        // passed as both Options arguments.
        ILFactory.getLoader().loadCircle(
            data.headUrl ?: "",
            viewHolder.getView<ImageView>(R.id.headView),
            ILoader.Options(
                R.mipmap.icon_touxiang,
                R.mipmap.icon_touxiang
            )
        )
        viewHolder.setText(R.id.name, data.name).setText(R.id.createTime, data.createDate)
            .setText(R.id.notice, data.noticeContent)
    }
}
