/*
 * Shows a single image taken from the "filePath" extra, with a return button that closes the
 * screen. A value that starts with "http" is loaded from the network; any other value, including
 * an empty or missing extra, is treated as a local file path.
 */
package com.selretro.wisdom.ui.three

import android.majiaqi.lib.common.activity.CommonActivity
import android.majiaqi.lib.imageloader.ILFactory
import android.majiaqi.lib.imageloader.ILoader
import android.os.Bundle
import android.widget.ImageView

import com.selretro.wisdom.R

import java.io.File

class PreviewActivity : CommonActivity() {

    private lateinit var filePath: String
    private val option = ILoader.Options.defaultOptions()

    override fun contentViewId(): Int {
        return R.layout.preview_activity
    }

    override fun swipeBackEnable(): Boolean {
        return true
    }

    override fun initView(savedInstanceState: Bundle?) {

    }

    override fun initData() {

    }

    override fun bindEvent() {
        filePath = intent.getStringExtra("filePath").orEmpty()

        findViewById<ImageView>(R.id.ivReturn).setOnClickListener {
            finish()
        }

        // CENTER shows the image at its own size without scaling it up.
        option.scaleType = ImageView.ScaleType.CENTER
        // Both http and https values start with "http", so both take the network branch.
        if(!filePath.startsWith("http")){
            ILFactory.getLoader().loadFile(findViewById(R.id.photoView), File(filePath), option)
        }else {
            ILFactory.getLoader().loadNet(findViewById(R.id.photoView), filePath, option)
        }
    }
}
