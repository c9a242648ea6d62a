/*
 * Renders each Team member as a row of team_adapter_view with a rounded avatar, name, phone,
 * status and invite count, plus a button that opens the dialer with that member's number.
 * ILFactory's loader draws the avatar with the shared option and Config.imageRound as the corner
 * value. The click listener is built on every bind, so it captures that row's data.
 */
package com.selretro.wisdom.ui.five

import android.content.Intent
import android.majiaqi.lib.XConf
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.tools.other.ToastHelper
import android.majiaqi.lib.ui.recycle.adapter.XBaseAdapter
import android.majiaqi.lib.ui.recycle.holder.XViewHolder
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.empty.Team

class TeamAdapter : XBaseAdapter<Team>() {

    /**
     * The same avatar drawable is passed for both Options arguments.
     */
    private val option = ILoader.Options(
        R.mipmap.icon_touxiang,
        R.mipmap.icon_touxiang
    )

    override fun getViewHolder(viewGroup: ViewGroup, viewType: Int) =
        XViewHolder(buildHolderView(viewGroup, R.layout.team_adapter_view))

    override fun onBindMyViewHolder(viewHolder: XViewHolder, data: Team, position: Int) {
        ILFactory.getLoader().loadCorner(
            data.image ?: "",
            viewHolder.getView<ImageView>(R.id.headView),
            Config.imageRound,
            option
        )

        viewHolder.setText(R.id.name, data.name)
            .setText(R.id.tvPhone, data.phone)
            .setText(R.id.status, data.statusName)
            .setText(R.id.teamSize, "邀请：${data.teamSize}")
            .setOnClickListener(R.id.btnPhone, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    try {
                        val mIntent =
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:${data.phone}"))
                        // This flag lets the start succeed even if XConf.context is not an
                        // Activity, because Android rejects such starts without it.
                        mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        XConf.context.startActivity(mIntent)
                    } catch (e: Exception) {
                        ToastHelper.DEFAULT.show("未发现呼叫功能")
                    }
                }
            })
    }

}
