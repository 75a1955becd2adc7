/*
 * Sends the WeChat refresh broadcast to the app and checks, through
 * WXAPIFactory.getRegisteredAppId, that the app registered its WeChat id in response.
 */
package com.priritro.mobile.language.pay.weixin

import android.content.Intent
import android.os.Looper
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.tencent.mm.sdk.openapi.WXAPIFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AppRegisterTest {

    @Test
    fun weChatRefreshBroadcastRegistersTheApp() {
        // the stand-in keeps the last registered id for the JVM: forget what earlier tests registered
        WXAPIFactory::class.java.getDeclaredField("registeredAppId").apply { isAccessible = true }.set(null, null)
        // The driver is built but not started; only its app is used, to send the broadcast.
        val driver = AppDriver()
        driver.app.sendBroadcast(Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
        // Robolectric delivers broadcasts on the main looper, so it must be idled before the
        // registered id can be read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("YOUR_WX_APP_ID", WXAPIFactory.getRegisteredAppId())
    }
}
