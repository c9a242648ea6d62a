package com.selretro.wisdom.ui.one

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps links of the course intro page inside the WebView; other schemes are ignored.
 */
class DetailWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        !isWeb(request.url)

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = !isWeb(Uri.parse(url))

    private fun isWeb(uri: Uri): Boolean = uri.scheme == "http" || uri.scheme == "https"
}
