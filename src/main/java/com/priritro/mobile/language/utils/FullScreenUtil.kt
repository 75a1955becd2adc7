/*
 * Switches an activity's window into or out of fullscreen by setting or clearing FLAG_FULLSCREEN.
 */
package com.priritro.mobile.language.utils

import android.app.Activity
import android.view.WindowManager

object FullScreenUtil {

    //设置全屏方法
    fun setFullScreen(activity: Activity) {
        val window = activity.window
        // Passing the flag as both value and mask changes only the fullscreen bit and keeps the
        // other window flags.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    //取消全屏方法
    fun cancelFullScreen(activity: Activity) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
