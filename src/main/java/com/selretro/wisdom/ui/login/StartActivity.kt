/*
 * Launch screen that requests start-up images and settings, then always hands off to
 * SplashActivity and closes itself. On success it saves the "days" value and the poster image, and
 * passes the start image and the guide image list on. On failure it passes an empty image and an
 * empty list, so the flow still continues.
 */
package com.selretro.wisdom.ui.login

import android.content.Intent
import android.majiaqi.lib.common.event.RxUtils
import android.majiaqi.lib.network.client.NetError
import android.majiaqi.lib.network.client.XSubscriber
import android.os.Bundle

import androidx.collection.ArrayMap

import com.selretro.wisdom.config.Config
import com.selretro.wisdom.result.AdResult
import com.selretro.wisdom.ui.SplashActivity
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

/**
 * 启动页
 */
class StartActivity : RxAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Config.Http.getDataApi()
                .getStartImage(ArrayMap())
                .compose(bindToLifecycle())
                .compose(RxUtils.applySchedulers())
                .subscribe(object : XSubscriber<AdResult>() {
                    override fun onSuccess(data: AdResult) {
                        Config.SP.put("days", data.days)
                        Config.setPosterImage(data.posterImage)
                        val list = ArrayList<String>()
                        // The poster list is copied into an ArrayList because
                        // putStringArrayListExtra needs that type.
                        list.addAll(data.startPoster)
                        // A null start image is passed on as an empty string.
                        start(data.startImage?:"", list)
                    }

                    override fun onFail(error: NetError) {
                        start("", ArrayList())
                    }
                })
    }

    fun start(startImage: String, guideImages: ArrayList<String>) {
        val intent = Intent(this, SplashActivity::class.java)
        intent.putExtra("startImage", startImage)
        intent.putStringArrayListExtra("guideImages", guideImages)
        startActivity(intent)
        // finish() removes this activity, so pressing back from the splash screen does not return
        // here.
        finish()
    }

}
