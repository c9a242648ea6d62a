/*
 * Settings screen that wires the header and each row to an action: an about page, password reset,
 * logout, showing and clearing the cache size, dialing a service number and checking for a new
 * version. initView sets up the header and bindEvent attaches the row handlers. Every view lookup
 * goes through requireView, so these calls need the fragment's view to exist already. initData
 * loads nothing.
 */
package com.selretro.wisdom.ui.five

import android.content.Intent
import android.majiaqi.lib.XConf
import android.majiaqi.lib.common.base.AppManager
import android.majiaqi.lib.common.fragment.CommonFragment
import android.majiaqi.lib.tools.io.DataCleanManager
import android.majiaqi.lib.tools.other.ToastHelper
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.ui.login.BaseWebActivity
import com.selretro.wisdom.ui.login.ForgetFragment
import com.selretro.wisdom.version.ApkVersionManager

class SettingFragment : CommonFragment() {

    /**
     * Lazy, so the version manager is created only on the first version-check tap.
     */
    private val mVersionManager by lazy { ApkVersionManager() }

    override fun initData() {
    }

    override fun contentViewId() = R.layout.setting_fragment

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            pop()
        }
        requireView().findViewById<TextView>(R.id.tvPageName).apply {
            text = "设置"
        }
    }


    override fun bindEvent() {
        requireView().findViewById<TextView>(R.id.aboutUs).setOnClickListener {
            startActivity(BaseWebActivity.newInstance("关于我们", "http://api.example/app/getBasicAbout"))
        }
        requireView().findViewById<TextView>(R.id.fixPassword).setOnClickListener {
            start(ForgetFragment())
        }
        requireView().findViewById<Button>(R.id.btnUpload).setOnClickListener {
            // Logout overwrites the stored user_Id, then exits the whole app through AppManager.
            Config.SP.put("user_Id", "")
            AppManager.appExit(context)
        }
        // The cache size is computed once, when events are bound; any exception leaves the label
        // blank instead of crashing the screen.
        try {
            requireView().findViewById<TextView>(R.id.clearValue).text = DataCleanManager.getTotalCacheSize(context)
        } catch (e: Exception) {
            requireView().findViewById<TextView>(R.id.clearValue).text = ""
        }

        requireView().findViewById<LinearLayout>(R.id.clearGcBtn).setOnClickListener {
            DataCleanManager.clearAllCache(context)
            // After clearing, the label is blanked rather than recomputed.
            requireView().findViewById<TextView>(R.id.clearValue).text = ""
        }
        requireView().findViewById<TextView>(R.id.serviceTel).setOnClickListener {
            try {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is involved.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:12345678900"))
                // The intent is started through XConf.context rather than the fragment's activity,
                // and a non-Activity context needs NEW_TASK.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                XConf.context.startActivity(intent)
            } catch (e: Exception) {
                ToastHelper.DEFAULT.show("未发现呼叫功能")
            }
        }

        requireView().findViewById<TextView>(R.id.version).apply {
            // The version label is a fixed string, not read from the installed package.
            text = "v1.1.0"
        }
        requireView().findViewById<LinearLayout>(R.id.checkVersion).setOnClickListener {
            mVersionManager.check(true, get_mActivity())
        }

    }
}
