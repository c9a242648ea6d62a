/*
 * Binds Original items into list rows, using an image-grid layout for mode 1 and a video layout
 * for other modes. Every row gets the author avatar, name, relative post time, title and a like
 * control whose icon follows fabulousFalg. Tapping the like area calls zan, which posts the like
 * and, on a successful reply, raises that item's count and flag in place and rebinds just that
 * row. A video row shows the first resource's image as its thumbnail and, when tapped, passes that
 * resource to the VideoCallback registered through setCallback.
 */
package com.selretro.wisdom.ui.three

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.collection.ArrayMap
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config.SP
import com.selretro.wisdom.config.Config.Http.dataApi
import com.selretro.wisdom.result.BaseResult
import com.jaeger.ninegridimageview.NineGridImageView

class OriginalAdapter : XBaseAdapter<Original>() {
    /**
     * The item's mode is used directly as the view type, so getViewHolder and the binding branches
     * below both key off it.
     */
    override fun getMyViewType(position: Int): Int {
        return getItem(position).mode

    }

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(
            buildHolderView(
                viewGroup,
                when (viewType) {
                    // Mode 1 gets the image layout; every other value, including 2, gets the video
                    // layout.
                    1 -> R.layout.origianl_image_adapter_view
                    else -> R.layout.origianl_video_adapter_view
                }
            )
        )
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: Original, position: Int) {
        // A missing headUrl is passed as an empty string, and icon_touxiang is given for both
        // loader options.
        ILFactory.getLoader().loadCircle(
            data.headUrl ?: "",
            viewHolder.getView<ImageView>(R.id.headView),
            ILoader.Options(R.mipmap.icon_touxiang, R.mipmap.icon_touxiang)
        )
        // createDate is turned into a relative time by Kits.XDate.intervalTime; any nonzero
        // fabulousFalg selects the liked icon, and zero selects the default one.
        viewHolder
            .setText(R.id.userName, data.name)
            .setText(R.id.createTime, Kits.XDate.intervalTime(data.createDate))
            .setText(R.id.textView, data.title)
            .setImageResource(
                R.id.zanIcon,
                if (data.fabulousFalg != 0) R.mipmap.icon_dianzan_yidianzan else R.mipmap.icon_dianzan_moren
            )
            .setText(R.id.zan, data.fabulous.toString())
            .setOnClickListener(R.id.zanLayout, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The item is found again by its id when the like call returns, as the list
                    // may have changed since this position was bound.
                    zan(position, data.id)
                }
            })
        // Only modes 1 and 2 are bound here, so a row of any other mode gets the video layout with
        // nothing bound to its thumbnail or videoLayout.
        when (getMyViewType(position)) {
            1 -> {
                viewHolder.getView<NineGridImageView<Original.Resource>>(R.id.nineGridView).run {
                    // Kits.XEmpty.check on imageList decides whether the grid is hidden or shown
                    // with the list as its data.
                    if (!Kits.XEmpty.check(data.imageList)) {
                        this.visibility = View.VISIBLE
                        this.setAdapter(MessageImageAdapter())
                        this.setImagesData(data.imageList)
                    } else {
                        this.visibility = View.GONE
                    }
                }
            }
            2 -> {
                viewHolder.getView<ImageView>(R.id.thumbImage).apply view@{
                    // The whole videoLayout is hidden when imageList meets the same check;
                    // otherwise only imageList[0] is used, for both its image and its urls.
                    if (Kits.XEmpty.check(data.imageList)) {
                        viewHolder.setVisibility(R.id.videoLayout, false)
                    } else {
                        viewHolder.setVisibility(R.id.videoLayout, true)
                        data.imageList[0].apply video@{
                            // The thumbnail loads with the shared option field.
                            ILFactory.getLoader().loadNet(
                                this@view,
                                this.image ?: "",
                                option
                            )
                            // The click listener is replaced on each bind, so it plays the
                            // resource of the item currently bound to this holder.
                            this@view.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    // A tap does nothing until setCallback has supplied a
                                    // callback; a null image or urls reaches onPlay as an empty
                                    // string.
                                    mVideoCallback?.apply {
                                        this.onPlay(this@video.image ?: "",this@video.urls?:"",data.title)
                                    }
                                }
                            })
                        }


                    }
                }
            }
        }

    }

    interface VideoCallback {
        fun onPlay(thumbImage: String,url:String,content:String)
    }

    fun setCallback(mVideoCallback: VideoCallback) {
        this.mVideoCallback = mVideoCallback
    }

    /**
     * Null until setCallback runs; a later call replaces the earlier callback.
     */
    private var mVideoCallback: VideoCallback? = null

    /**
     * Created once per adapter and reused for every thumbnail load; both arguments are
     * android.R.color.black.
     */
    private val option = ILoader.Options(android.R.color.black, android.R.color.black)


    /**
     * Sends the stored user id and the post id; only a reply whose isSuccess is true changes the
     * item, and any other reply leaves the row as it was bound.
     */
    fun zan(position: Int, id: String) {
        val map = ArrayMap<String, Any>().apply {
            put("memberId", SP.get("user_Id", ""))
            put("originalId", id)
        }
        dataApi.insertOriginalFabulous(map)
            .compose(RxUtils.applySchedulers())
            .subscribe(object : XSubscriber<BaseResult>() {
                override fun onSuccess(data: BaseResult) {
                    if (data.isSuccess) {
                        // indexOfFirst takes the first item with this id, so when ids repeat only
                        // that item is updated, and it returns -1 when nothing matches.
                        val position = this@OriginalAdapter.data.indexOfFirst { it.id == id }
                        try {
                            // On success the item is updated locally by one like, with no reload;
                            // if the item has left the list, position is -1 and the exception is
                            // printed and skipped.
                            this@OriginalAdapter.data[position].fabulous += 1
                            this@OriginalAdapter.data[position].fabulousFalg = 1
                            // notifyItemChanged rebinds only this row, so a count of 4 with flag 0
                            // now shows 5 and the liked icon.
                            notifyItemChanged(position)

                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()

                        }
                    }
                }

            })
    }
}
