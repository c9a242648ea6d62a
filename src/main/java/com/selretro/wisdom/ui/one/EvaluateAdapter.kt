/*
 * Recycler adapter for course comments, where each row shows the commenter's round avatar, name,
 * relative post time, text and a like icon. Tapping the like icon sends a like request carrying
 * the stored user id and the comment id. On success the row's model is marked liked and the row is
 * redrawn; on failure the server message is toasted.
 */
package com.selretro.wisdom.ui.one

import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.network.client.XSubscriber
import android.majiaqi.lib.tools.Kits
import android.majiaqi.lib.tools.other.ToastHelper
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.collection.ArrayMap
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.ClassData
import com.selretro.wisdom.result.BaseResult

class EvaluateAdapter : XBaseAdapter<ClassData.Evaluate>() {

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int): XViewHolder {
        return XViewHolder(buildHolderView(viewGroup, R.layout.evaluate_adapter_view))
    }

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: ClassData.Evaluate, position: Int) {
        // Circle-cropped avatar: a missing URL is passed as an empty string, and the same default
        // icon fills both option slots.
        ILFactory.getLoader().loadCircle(
            data.userImage ?: "",
            viewHolder.getView<ImageView>(R.id.ivAvatar),
            ILoader.Options(R.mipmap.icon_touxiang, R.mipmap.icon_touxiang)
        )

        viewHolder.setText(R.id.tvUserName, data.nickName)
            .setText(R.id.createTime, Kits.XDate.intervalTime(data.dateTime))
            .setText(R.id.message, data.content)
            .setImageResource(
                R.id.dianZan, if (data.fabulousEnable != 0)
                    R.mipmap.icon_dianzan_yidianzan
                else
                    R.mipmap.icon_dianzan_moren
            ).setOnClickListener(R.id.dianZan, View.OnClickListener {
                val map = ArrayMap<String, Any>()
                map["memberId"] = Config.SP.get("user_Id", "")
                map["commentId"] = data.id
                Config.Http.dataApi.insertFabulous(map)
                    .compose(RxUtils.applySchedulers())
                    .subscribe(object : XSubscriber<BaseResult>() {
                        override fun onSuccess(result: BaseResult) {
                            if (result.isSuccess) {
                                // Only the local flag is changed, to 1; if refreshing the single
                                // row throws, the whole list is redrawn instead.
                                try {
                                    data.fabulousEnable = 1
                                    notifyItemChanged(position)
                                } catch (e: Exception) {
                                    notifyDataSetChanged()
                                }
                            } else
                                ToastHelper.DEFAULT.show(result.msg)
                        }
                    })

            })
    }

}
