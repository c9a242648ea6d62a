/*
 * Lists a user's original posts and picks each row's layout from the item's mode: 1 gives an image
 * post and any other value gives the video layout. Binding sets the date and title for every row.
 * Mode 1 then fills a nine-grid of pictures. Mode 2 shows the first resource's thumbnail and
 * passes taps to the VideoCallback registered through setCallback, which does the actual playing.
 */
package com.selretro.wisdom.ui.three

import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.tools.Kits
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.selretro.wisdom.R
import com.jaeger.ninegridimageview.NineGridImageView

class MyOriginalAdapter : XBaseAdapter<Original>() {
    private var mVideoCallback: VideoCallback? = null
    private val option = ILoader.Options(android.R.color.black,android.R.color.black)
    override fun getMyViewType(position: Int): Int {
        // The view type is simply the item's mode, so getViewHolder and onBindMyViewHolder both
        // switch on the same value.
        return getItem(position).mode
    }

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        // Only mode 2 has its video parts bound below. Any other mode besides 1 gets the video
        // layout with just its date and title filled in.
        val layout = when(viewType){
            1 -> R.layout.origianl_my_image_adapter_view
            else -> R.layout.origianl_my_video_adapter_view
        }
        return XViewHolder(buildHolderView(viewGroup,layout))
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: Original, position: Int) {
        viewHolder.setText(R.id.createTime,Kits.XDate.getStandardTime(data.createDate,"yy.MM.dd日"))
            .setText(R.id.tvContent,data.title)
        when(getMyViewType(position)){
            1 ->{
                val iv = viewHolder.getView(R.id.nineGridView) as NineGridImageView<Original.Resource>
                // Rows are recycled, so visibility is set in both branches. An empty list hides
                // the grid.
                if (Kits.XEmpty.check(data.imageList)){
                    iv.visibility = View.GONE
                }else{
                    iv.visibility = View.VISIBLE
                    // A new grid adapter is attached on every bind before the images are set.
                    iv.setAdapter(MessageImageAdapter())
                    iv.setImagesData(data.imageList)
                }
            }
            2->{
                val view = viewHolder.getView(R.id.thumbImage) as ImageView
                if (Kits.XEmpty.check(data.imageList)){
                    viewHolder.setVisibility(R.id.videoLayout,false)
                }else{
                    viewHolder.setVisibility(R.id.videoLayout,true)
                    // Only the first resource is used: its image field is the thumbnail and its
                    // urls field is the video URL.
                    val video = data.imageList[0]
                    ILFactory.getLoader().loadNet(view,video.image?:"",option)
                    view.setOnClickListener {
                        // If no callback has been set, the tap does nothing. The post title is
                        // passed as the content.
                        mVideoCallback?.onPlay(video.image?:"",video.urls?:"",data.title)
                    }
                }
            }
        }
    }

    fun setCallback(mVideoCallback: VideoCallback){
        this.mVideoCallback = mVideoCallback
    }


    /**
     * The host registers this through setCallback to play a post's video when its thumbnail is
     * tapped.
     */
    interface VideoCallback{
        fun onPlay(thumbImage : String,url :String,content: String)
    }
}
