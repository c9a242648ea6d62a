/*
 * Shows home-page content as a list of groups, each with a title, a "more" button and its own
 * nested list of class items. getMyViewType reads the group's orientation to pick a horizontal or
 * vertical row layout. onBindMyViewHolder then fills that row's inner list with a matching private
 * adapter. Taps on "more" and on any inner item are passed to the single AdapterEventListener set
 * through setAdapterEventListener; until one is set, taps do nothing.
 */
package com.selretro.wisdom.ui.one

import android.annotation.SuppressLint
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassData
import com.selretro.wisdom.result.HomeDataResult
import com.selretro.wisdom.tools.UIUtil
import com.selretro.wisdom.widget.ListRecyclerView

class HomeBaseAdapter : XBaseAdapter<HomeDataResult.DataGroup>() {
    /**
     * Nullable, so every callback is called through ?. and dropped while no listener is
     * registered.
     */
    private var mAdapterEventListener: AdapterEventListener? = null
    private val typeHView = 1
    private val typeVView = 2
    /**
     * Shared by both inner adapters and passed to every loadCorner call, so all item images load
     * with the same options.
     */
    private val option = ILoader.Options(R.color.white, R.color.white)
    override fun getMyViewType(position: Int): Int {
        // Only an exact "horizontal" selects the horizontal type; any other value, including null,
        // falls through to the vertical type.
        return if (TextUtils.equals(getItem(position).orientation, "horizontal")) typeHView else typeVView
    }

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        val layoutId = if (viewType == typeHView) R.layout.horizontal_media_view else R.layout.vertical_media_view
        return XViewHolder(buildHolderView(viewGroup, layoutId))
    }

    fun setAdapterEventListener(mAdapterEventListener: AdapterEventListener) {
        this.mAdapterEventListener = mAdapterEventListener
    }

    /**
     * Each bind gives the row's inner ListRecyclerView a new LinearLayoutManager and a new inner
     * adapter, filled with data.data. A recycled row therefore never keeps items from the group it
     * showed before.
     */
    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: HomeDataResult.DataGroup, position: Int) {
        viewHolder.setText(R.id.groupTitle, data.groupName).setOnClickListener(R.id.more, object : View.OnClickListener {
            override fun onClick(v: View) {
                mAdapterEventListener?.onLoadMore(data)
            }

        })

        val recyclerView = viewHolder.getView<ListRecyclerView>(R.id.data_view)
        // Gives the inner list the row's own empty_view to use when the group has no items.
        recyclerView.setEmptyView(viewHolder.getView<View>(R.id.empty_view))
        // Reads the row's type back so the inner list's direction matches the row layout picked in
        // getViewHolder.
        val viewType = getItemViewType(position)
        if (viewType == typeHView) {//横向列表
            val layoutManager = LinearLayoutManager(viewHolder.context, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.setLayoutManager(layoutManager)
            val adapter = HorizontalAdapter()
            recyclerView.setAdapter(adapter)
            adapter.refresh(data.data)
            adapter.setOnItemClickListener(object : OnItemClickListener<ClassData> {
                override fun onItemClick(item: ClassData, position: Int) {
                    // The position passed on is the item's index inside this group's inner list,
                    // not the row position of the group.
                    mAdapterEventListener?.onItemClick(item, position)
                }
            })
        } else if (viewType == typeVView) {//竖向列表
            val layoutManager = LinearLayoutManager(viewHolder.context, LinearLayoutManager.VERTICAL, false)
            recyclerView.setLayoutManager(layoutManager)
            val adapter = VerticalAdapter()
            recyclerView.setAdapter(adapter)
            adapter.refresh(data.data)
            adapter.setOnItemClickListener(object : OnItemClickListener<ClassData> {
                override fun onItemClick(item: ClassData, position: Int) {
                    mAdapterEventListener?.onItemClick(item, position)
                }
            })
        }

    }

    private inner class HorizontalAdapter : XBaseAdapter<ClassData>() {
        override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
            return XViewHolder(buildHolderView(viewGroup, R.layout.horizontal_adapter_view))
        }

        @SuppressLint("SetTextI18n")
        override fun onBindMyViewHolder(viewHolder: XViewHolder, data: ClassData, position: Int) {
            // A null image URL is turned into an empty string before it reaches the loader.
            ILFactory.getLoader().loadCorner(data.image ?: "", viewHolder.getView<ImageView>(R.id.image), Config.imageRound, option)
            val layout = viewHolder.getView<LinearLayout>(R.id.layout)
            val view = viewHolder.getView<CardView>(R.id.cardView)
            val layoutParams = layout.layoutParams as FrameLayout.LayoutParams
            val columnLayoutParams = view.layoutParams as RecyclerView.LayoutParams
            val context = viewHolder.context
            // The item width is taken from UIUtil.getWidth(context) minus dp_19, then divided by 3
            // and multiplied by 2, in integer steps. For example, 1080 and 57 give (1080 - 57) / 3
            // * 2 = 341 * 2 = 682 px, so a little more than one item fits across the horizontal
            // list.
            layoutParams.width = (UIUtil.getWidth(context) - context.resources
                .getDimension(R.dimen.dp_19).toInt()) / 3 * 2
            // Both side margins are set on the CardView's RecyclerView.LayoutParams, which puts
            // space between neighbouring items.
            columnLayoutParams.leftMargin = context.resources.getDimension(R.dimen.dp_5).toInt()
            columnLayoutParams.rightMargin = context.resources.getDimension(R.dimen.dp_5).toInt()
            // The changed width only takes effect once the params are assigned back to the layout.
            layout.layoutParams = layoutParams
            viewHolder
                .setText(R.id.title, data.title)
                .setText(R.id.tvLength, data.length.toString()+"节")
                .setText(R.id.label, data.feeStatus ?: "")
                .setText(R.id.tvPlayCount, data.playCount.toString()+"次")
        }

    }

    private inner class VerticalAdapter : XBaseAdapter<ClassData>() {
        override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
            return XViewHolder(buildHolderView(viewGroup, R.layout.vertical_adapter_view))
        }

        @SuppressLint("SetTextI18n")
        override fun onBindMyViewHolder(viewHolder: XViewHolder, data: ClassData, position: Int) {
            ILFactory.getLoader().loadCorner(data.image ?: "", viewHolder.getView<ImageView>(R.id.image), Config.imageRound, option)
            viewHolder
                .setText(R.id.title, data.title)
                .setText(R.id.describe, data.describes ?: "")
                .setText(R.id.label, data.price.toString())
                .setVisibility(R.id.label, data.price > 0)
                .setText(R.id.tvLabel, data.feeStatus ?: "")
                .setText(R.id.tvPlayCount, data.playCount.toString()+"次")
        }

    }

    /**
     * The host implements this interface to react to "more" on a group and to a tap on a single
     * class item.
     */
    interface AdapterEventListener {


        fun onLoadMore(data: HomeDataResult.DataGroup)

        fun onItemClick(data: ClassData, position: Int)
    }
}
