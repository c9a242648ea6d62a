/*
 * Guide screen that shows the guide images from the intent in a looping banner, with a skip label
 * that counts down once a second. Either tapping the label or the end of the countdown calls
 * start(). start() sends the user to login or to MainActivity, depending on whether a user id is
 * stored. The timer is cancelled in onDestroy so no tick fires after the screen is gone.
 */
package com.selretro.wisdom.ui.login

import android.content.Intent
import android.majiaqi.lib.common.activity.CommonActivity
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView

import com.selretro.wisdom.R
import com.selretro.wisdom.config.Config
import com.selretro.wisdom.ui.main.MainActivity
import com.zhouwei.mzbanner.MZBannerView
import com.zhouwei.mzbanner.holder.MZHolderCreator
import com.zhouwei.mzbanner.holder.MZViewHolder

import java.util.Timer
import java.util.TimerTask

/**
 * 引导页
 */
class WelcomeGuideActivity : CommonActivity() {

    override fun contentViewId(): Int {
        return R.layout.welcome_guide_activity
    }

    override fun initView(savedInstanceState: Bundle?) {
        mzBannerView = findViewById(R.id.mBannerView)


    }

    private var mzBannerView: MZBannerView<String>? = null
    override fun initData() {
        // A missing extra gives an empty list, so the banner gets no pages.
        val images: ArrayList<String> = intent.getStringArrayListExtra("guideImages") ?: arrayListOf()
        mzBannerView?.setPages(images, object : MZHolderCreator<MZViewHolder<String>> {
            override fun createViewHolder(): MZViewHolder<String> {
                return GuideViewHolder()
            }
        })
        //循环初始化
        mzBannerView?.run {
            setDuration(3000)
            // With one image or none, looping is turned off.
            setCanLoop(images.size > 1)
            start()
        }

        findViewById<TextView>(R.id.tv).setOnClickListener {
            start()
        }
        // The first tick comes after 1000 ms and then every 1000 ms. The label shows 4, 3, 2, 1,
        // 0, and at about six seconds recLen reaches -1, which cancels the timer and calls
        // start().
        timer.schedule(task, 1000, 1000)
    }

    override fun bindEvent() {

    }

    internal var recLen = 5
    val timer = Timer()
    private val task = object : TimerTask() {
        override fun run() {
            // TimerTask runs on the Timer's own thread, so the view update and navigation are
            // posted to the UI handler.
            uiHandler.post(Runnable {
                recLen--
                val tv = findViewById<TextView>(R.id.tv)
                tv.text = "跳过 ${recLen}"
                if (recLen < 0) {
                    timer.cancel()
                    start()
                }
            })

        }
    }

    fun start() {
        // "user_Id" is written after a successful registration. An empty value means no stored
        // user, so the login screen opens.
        val userId = Config.SP.get("user_Id", "") as String
        if (TextUtils.isEmpty(userId)) {
            startActivity(Intent(context, LoginAndRegisterActivity::class.java), true)
        } else {
            startActivity(Intent(context, MainActivity::class.java), true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

}
