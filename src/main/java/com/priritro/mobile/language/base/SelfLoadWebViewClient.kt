package com.priritro.mobile.language.base

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Each link is loaded in the same WebView and never handed to another app.
 */
class SelfLoadWebViewClient internal constructor() : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        return true
    }
}
