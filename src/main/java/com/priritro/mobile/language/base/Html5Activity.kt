package com.priritro.mobile.language.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import org.xutils.common.util.LogUtil

/**
 * Shows a web page inside a WebView. It reads "url" and an optional "title" from the "bundle"
 * extra written by start().
 */
class Html5Activity : BaseWhiteStatusBarActivity() {
    private var url = ""
    private var webView: WebView? = null
    private var title: String? = null
    private val cachedViews = mutableMapOf<Int, View?>()
    private var pageClient: WebViewClient = SelfLoadWebViewClient()
    private var chromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView,
            dialog: Boolean,
            userGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            val transport = resultMsg.obj
            // Another window request is served by this same WebView, so links that open a new
            // window load in place.
            if (transport is WebView.WebViewTransport) {
                transport.webView = view
                resultMsg.sendToTarget()
                return true
            }
            return false
        }

        override fun onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt()
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            // Geolocation is always refused and the choice is not remembered.
            callback.invoke(origin, false, false)
            super.onGeolocationPermissionsShowPrompt(origin, callback)
        }

        override fun onJsAlert(
            view: WebView?,
            url: String?,
            message: String?,
            result: JsResult?
        ): Boolean {
            // Only a non-empty alert message gets the in-app dialog; empty ones go to the default
            // handling.
            if (TextUtils.isEmpty(message)) {
                return super.onJsAlert(view, url, message, result)
            }
            val fragment = DoubleChoiceDialogFragment(null, message ?: "", "确定", "来自网页:" + url + "的提示")
            fragment.setSingleDialog(true)
            fragment.show(supportFragmentManager, "html5")
            // The alert is answered at once, so the page's script goes on however the dialog closes.
            result?.confirm()
            return true
        }

        @SuppressLint("WrongConstant")
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // The bar is hidden once loading reaches 100 and is shown with the current progress
            // below that.
            if (newProgress >= 100) {
                (findCachedView(R.id.pb) as ProgressBar).visibility = View.GONE
            } else {
                (findCachedView(R.id.pb) as ProgressBar).progress = newProgress
                (findCachedView(R.id.pb) as ProgressBar).visibility = View.VISIBLE
            }
            super.onProgressChanged(view, newProgress)
        }

        override fun onReceivedIcon(view: WebView, icon: Bitmap) {
            super.onReceivedIcon(view, icon)
        }

        override fun onReceivedTitle(view: WebView?, newTitle: String?) {
            super.onReceivedTitle(view, newTitle)
            // A title passed in through the intent wins over the page's own title.
            if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(newTitle)) {
                (findCachedView(R.id.titleTt) as TextView).text =
                    newTitle
            }
        }
    }

    private fun setupMultiWindow(settings: WebSettings) {
        // Multiple windows are turned off, so a window.open call from script reaches
        // onCreateWindow and is handled in the same view.
        settings.setSupportMultipleWindows(false)
        settings.javaScriptCanOpenWindowsAutomatically = true
    }

    @SuppressLint("WrongConstant")
    private fun setupFileSettings(settings: WebSettings) {
        settings.allowFileAccess = true
        settings.setSupportZoom(true)
        settings.defaultTextEncodingName = "utf-8"
        settings.cacheMode = WebSettings.LOAD_DEFAULT
    }

    private fun setupStorageSettings(settings: WebSettings) {
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.setAppCacheEnabled(true)
        settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html5)
        val params = intent.getBundleExtra("bundle")
        var url = ""
        var title = ""
        url = params?.getString("url") ?: ""
        params?.getString("title")?.let {
            title = it
        }
        this.url = url
        this.title = title
        LogUtil.d("Url:$url")
        if (!TextUtils.isEmpty(title)) {
            (findCachedView(R.id.titleTt) as TextView).text = title
        }
        val webViewParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        // Built from the application context so the WebView holds no reference to the activity.
        webView = WebView(applicationContext).apply { layoutParams = webViewParams }
        (findCachedView(R.id.web_layout) as LinearLayout).addView(webView)
        val settings = webView!!.settings
        settings.setSupportZoom(true)
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.loadsImagesAutomatically = true
        settings.javaScriptEnabled = true
        setupFileSettings(settings)
        // support local storages
        setupStorageSettings(settings)
        // 设置是否支持创建新的浏览窗口
        setupMultiWindow(settings)
        webView!!.webChromeClient = chromeClient
        webView!!.webViewClient = pageClient
        webView!!.loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        webView?.apply {
            clearHistory()
            val parent = parent as ViewGroup
            parent.removeView(webView)
            // The WebView is removed from its parent and loads a blank page before destroy(), so
            // no page keeps running.
            loadUrl("about:blank")
            stopLoading()
            webChromeClient = null
            destroy()
            webView = null
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back walks through the page history first; the activity handles Back only when there is
        // no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView!!.canGoBack()) {
            webView!!.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // pauseTimers affects all WebViews in the process and is undone in onResume.
        webView!!.onPause()
        webView!!.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView!!.onResume()
        webView!!.resumeTimers()
    }

    /**
     * 获取已经缓存的view，否则去获取并缓存View
     *
     * @param id 控件id
     * @return 有可能为null
     */
    private fun findCachedView(id: Int): View? {
        // Only views that were found are stored, so a missing id is looked up again on every call.
        var cachedView: View? = cachedViews[id]
        if (null == cachedView) {
            cachedView = findViewById<View?>(id)
            if (null != cachedView) {
                cachedViews[id] = cachedView
            }
        }
        return cachedView
    }

    companion object {
        /**
         * 启动某个html5页面
         *
         * @param cxt   启动页面的上下文, 为空时不启动
         * @param url   该页面的地址
         * @param title 页面标题, 可为空
         */
        fun start(
            cxt: Context?,
            url: String,
            title: String? = null
        ) {
            // A null context makes this call do nothing.
            if (cxt == null) return
            val intent = Intent(cxt, Html5Activity::class.java)
            val bundle = Bundle()
            bundle.putString("url", url)
            // Without a title the key is left out, and the activity then uses the page's own
            // title.
            title?.let {
                bundle.putString("title", title)
            }
            intent.putExtra("bundle", bundle)

            cxt.startActivity(intent)
        }
    }
}
