/*
 * Exits the app when exit() is called twice within 2000 units of GlobalUtil.getCurrentTime. The
 * first call shows a toast and records the time. A second call within the window stops
 * AudioPlayService and finishes all activities, falling back to System.exit(1) if either throws.
 */
package com.priritro.mobile.language.utils

import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils
import com.priritro.mobile.language.audio.service.AudioPlayService
import com.priritro.mobile.language.base.MyApplication

object ReturnUtils {
    var lastTime: Long = 0

    fun exit() {
        val time = GlobalUtil.getCurrentTime()
        // For example, calls at 10000 and 11500 differ by 1500 and exit. A second call at 12500
        // instead shows the toast again and records 12500 as the new first call.
        if ((time - lastTime) < 2000) {
            try {
                MyApplication.app.stopService(Intent(MyApplication.context, AudioPlayService::class.java))
                ActivityUtils.finishAllActivities()
            } catch (e: Exception) {
                System.exit(1)
            }
        } else {
            ToastUtil.showLong("再按一次退出程序")
            lastTime = time
        }
    }

}
