/*
 * Launch screen that optionally shows a remote start image, then routes the user to the guide,
 * login or main screen. On the first run, tracked by the first_init flag, a service notice dialog
 * is shown and routing waits for the user's choice; on later runs routing starts after a 3000 ms
 * delay. goon clears first_init, so a user who accepts once never sees the dialog again. Refusing
 * finishes the activity and leaves the flag set, so the dialog returns on the next launch.
 */
package com.selretro.wisdom.ui

import android.content.Intent
import android.majiaqi.lib.common.activity.CommonActivity
import android.majiaqi.lib.common.imp.ISimpleCallback
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.majiaqi.lib.tools.Kits
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.IdRes
import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.ui.login.BaseWebActivity
import com.selretro.wisdom.ui.login.LoginAndRegisterActivity
import com.selretro.wisdom.ui.login.WelcomeGuideActivity
import com.selretro.wisdom.ui.main.MainActivity
import com.selretro.wisdom.version.ServiceNoticeDialog

class SplashActivity : CommonActivity() {

    override fun contentViewId(): Int {
        return R.layout.splash_activity
    }

    override fun initView(savedInstanceState: Bundle?) {
        // A missing intent and a missing extra both fall back to an empty string, which selects
        // the logo layout instead of the image.
        val startImage = intent?.getStringExtra("startImage") ?: ""
        if (startImage.isNotEmpty()) {
            findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.useLogoView).visibility = View.GONE
            // FIT_XY stretches the loaded image to fill ivImage whatever its aspect ratio.
            ILFactory.getLoader().loadNet(findViewById(R.id.ivImage), startImage, ILoader.Options.defaultOptions().scaleType(ImageView.ScaleType.FIT_XY))
        } else {
            findViewById<ImageView>(R.id.ivImage).visibility = View.GONE
            findViewById<LinearLayout>(R.id.useLogoView).visibility = View.VISIBLE
        }
    }

    private fun goon() {

        // Cleared before routing so that every later launch takes the delayed path in initData
        // instead of the notice dialog.
        Config.SP.put("first_init", false)
        //表示执行登录时的操作；
        val userId = Config.SP.get("user_Id", "") as String
        //如果有引导图，则先引导在进入主页面
        val guideImages: ArrayList<String> = intent?.getStringArrayListExtra("guideImages") ?: arrayListOf()
        // When the check is true, routing depends only on whether user_Id is stored: a blank id
        // opens login, any other id opens the main screen. Otherwise the same list is forwarded to
        // WelcomeGuideActivity under the same key.
        if (Kits.XEmpty.check(guideImages)) {
            //判断是否登录过
            if (TextUtils.isEmpty(userId)) {
                startActivity(Intent(context, LoginAndRegisterActivity::class.java), true)
            } else {
                startActivity(Intent(context, MainActivity::class.java), true)
            }
        } else {
            val mIntent = Intent(context, WelcomeGuideActivity::class.java)
            mIntent.putStringArrayListExtra("guideImages", guideImages)
            startActivity(mIntent, true)
        }
    }


    override fun initData() {
        val firstInit: Boolean = Config.SP.get("first_init", true) as Boolean
        if (firstInit) {
            // The dialog reports the id of the pressed button. The two agreement buttons only open
            // web pages, so only btnOk leads to routing and only btnCancel closes the activity.
            val serviceNoticeDialog = ServiceNoticeDialog(context, object : ISimpleCallback<Int> {
                override fun result(@IdRes data: Int) {
                    when (data) {
                        //拒绝
                        R.id.btnCancel -> {
                            finish()
                        }
                        //允许
                        R.id.btnOk -> {
                            goon()
                        }
                        R.id.btnService -> {
                            startActivity(BaseWebActivity.newInstance("服务协议", "http://app.example/zhihui/app/querySysAgreement"))
                        }
                        R.id.btnPrivacy -> {
                            startActivity(BaseWebActivity.newInstance("隐私协议", "http://app.example/zhihui/app/querySysHide"))
                        }
                    }
                }
            })
            serviceNoticeDialog.show()
        } else {
            // Example: on a second launch first_init is false, so the splash stays on screen for
            // 3000 ms before goon runs.
            uiHandler.postDelayed({
                goon()
            }, 3000)

        }
    }

    override fun bindEvent() {

    }
}
