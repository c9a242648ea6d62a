package com.selretro.wisdom.ui.one

import android.majiaqi.lib.tools.other.ToastHelper
import android.view.View

/**
 * The error view shows when the chosen lesson has no url for the current play mode.
 */
object ErrorViewClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        ToastHelper.DEFAULT.show("暂无播放资源")
    }
}
