package com.priritro.mobile.language.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import com.priritro.mobile.language.utils.StatusBarUtil

/**
 * Base for screens with a translucent status bar in light mode and a white navigation bar.
 */
abstract class BaseWhiteStatusBarActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags are set before super.onCreate, so they are in place before any content view
        // is attached.
        StatusBarUtil.setTranslucentStatus(this, true)
        StatusBarUtil.setStatusMode(true, this)
        // Navigation bar color can only be set from API 21 (Lollipop) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.WHITE
        }
        super.onCreate(savedInstanceState)
    }
}
