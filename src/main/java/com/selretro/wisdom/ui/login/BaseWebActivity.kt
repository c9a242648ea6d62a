/*
 * Displays the URL passed in the launching Intent, with the title extra shown in the bar.
 * newInstance builds that Intent from XConf.context. initData relies on initView having assigned
 * webView. Back first steps through the WebView's history, and onDestroy destroys the WebView
 * before the Activity's own teardown.
 */
package com.selretro.wisdom.ui.login

import android.annotation.SuppressLint
import android.content.Intent
import android.majiaqi.lib.XConf
import android.majiaqi.lib.common.activity.CommonActivity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.selretro.wisdom.R

/**
 * Shows a web page (agreements, school and help pages...) under a title bar.
 */
class BaseWebActivity : CommonActivity() {

    private lateinit var webView: WebView

    override fun contentViewId(): Int = R.layout.base_web_activity

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView(savedInstanceState: Bundle?) {
        // With !! a layout lacking the WebView fails at once instead of on first use.
        webView = findViewById<WebView>(R.id.webView)!!
        webView.settings.javaScriptEnabled = true
        // DOM storage lets pages use localStorage and sessionStorage.
        webView.settings.domStorageEnabled = true
        // Links open in this WebView, not in a browser.
        webView.webViewClient = WebViewClient()
        // Without a title extra the bar shows an empty title.
        findViewById<TextView>(R.id.tvPageName)?.text = intent.getStringExtra(EXTRA_TITLE) ?: ""
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.ivReturn)?.setOnClickListener { finish() }
    }

    override fun initData() {
        val url = intent.getStringExtra(EXTRA_URL)
        // A null or empty URL leaves the WebView blank.
        if (!url.isNullOrEmpty()) {
            webView.loadUrl(url)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Back walks the page history first.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_URL = "url"

        /**
         * FLAG_ACTIVITY_NEW_TASK is required because the Intent starts from the application
         * context, not an Activity; startActivity throws without it.
         */
        fun newInstance(title: String, url: String): Intent =
            Intent(XConf.context, BaseWebActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
