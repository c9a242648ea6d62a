/*
 * Binds one banner page for a carousel: createView inflates the page and keeps its image view, and
 * onBind loads the banner image and routes taps by banner type to the ActionCallback. onBind
 * relies on createView having run first, since it dereferences the kept image view.
 */
package com.selretro.wisdom.ui.one

import android.content.Context
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.selretro.wisdom.R
import com.selretro.wisdom.empty.Banner
import com.zhouwei.mzbanner.holder.MZViewHolder

class HomeBannerViewHolder(var mActionCallback: ActionCallback?) : MZViewHolder<Banner> {

    private var mImageView: ImageView? = null
    private val option = ILoader.Options(R.color.white, R.color.white)

    override fun createView(context: Context): View {
        val view = LayoutInflater.from(context).inflate(R.layout.home_banner_adapter_view, null)
        mImageView = view.findViewById(R.id.bannerIv)
        return view
    }

    override fun onBind(context: Context, position: Int, data: Banner) {
        ILFactory.getLoader().loadNet(mImageView!!, data.bannerUrl, option)
        mImageView?.setOnClickListener {
            // Only "webUrl" and "detail" act, passing content as a URL or as a media id. Other
            // types, null content or a null callback make the tap do nothing.
            when (data.bannerType) {
                "webUrl" ->
                    data.content?.let {
                        mActionCallback?.onWebDetail(it)
                    }
                "detail" ->
                    data.content?.let {
                        mActionCallback?.onMediaDetail(it)
                    }
            }
        }
    }

    interface ActionCallback {

        fun onMediaDetail(id: String)

        fun onWebDetail(url: String)
    }
}
