package com.selretro.wisdom

import android.app.Application
import android.majiaqi.lib.XConf
import com.zxy.tiny.Tiny

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Config.SP, the HTTP cache proxy and the toasts all read this context.
        XConf.context = this
        Tiny.getInstance().init(this)
    }
}
