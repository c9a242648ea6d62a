/*
 * Binds each ClassData item to a row with a rounded image, title, description and learner count.
 * Each row has a delete button whose taps go to the callback given through setCallback. Until a
 * callback is set, delete taps do nothing.
 */
package com.selretro.wisdom.ui.five

import android.annotation.SuppressLint
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.View
import android.view.ViewGroup
import com.selretro.wisdom.R
import com.selretro.wisdom.base.AdapterCallback
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassData

class CollectAdapter : XBaseAdapter<ClassData>(){

    private var callback:AdapterCallback<ClassData>?=null

    /**
     * Both image options are set to white, and every row shares this one instance.
     */
    private val option = ILoader.Options(R.color.white, R.color.white)

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.collect_adapter_view))
    }

    @SuppressLint("SetTextI18n")
    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: ClassData, position: Int) {

        // A null image or description is shown as an empty string rather than passed on.
        ILFactory.getLoader().loadCorner(data.image?:"",viewHolder.getView(R.id.headView),Config.imageRound,option)

        viewHolder.setText(R.id.titleView,data.title)
            .setText(R.id.contentView,data.describes?:"")
            .setText(R.id.numView,"${data.learner}人在学习")
            .setOnClickListener(R.id.delBtn,object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // position is the one given when this row was bound.
                    callback?.itemViewClick(v!!,data,position)
                }
            })
    }

    fun setCallback(callback: AdapterCallback<ClassData>){
        this.callback=callback
    }
}
