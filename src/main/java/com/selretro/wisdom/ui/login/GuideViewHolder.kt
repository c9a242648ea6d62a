/*
 * Supplies banner pages for an MZBanner. Each page inflates a single image view and loads the
 * bound string into it as a network image.
 */
package com.selretro.wisdom.ui.login

import android.content.Context
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.selretro.wisdom.R
import com.zhouwei.mzbanner.holder.MZViewHolder

class GuideViewHolder : MZViewHolder<String> {
    private var mImageView: ImageView? = null
    private val option = ILoader.Options(android.R.color.black, android.R.color.black)
    override fun createView(context: Context): View {
        // 返回页面布局文件
        val view = LayoutInflater.from(context).inflate(R.layout.gudie_image, null)
        mImageView = view.findViewById<View>(R.id.ivImage) as ImageView?
        return view
    }

    override fun onBind(context: Context, position: Int, banner: String) {
        // Relies on createView having set mImageView first. The black color resource is passed as
        // both loader options.
        ILFactory.getLoader().loadNet(mImageView!!, banner, option)

    }

}
