package com.selretro.wisdom.ui.one

import android.webkit.WebChromeClient

/**
 * Chrome client for the course intro page, so its JavaScript dialogs and progress work.
 */
class DetailWebChromeClient : WebChromeClient()
