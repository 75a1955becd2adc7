package com.priritro.mobile.language.base

import com.blankj.utilcode.util.SPUtils
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.utils.SettingUtil
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MyApplicationTest {

    // utilcode's SPUtils keeps each SharedPreferences it opened in a static map that outlives
    // Robolectric's per-test reset: drop them, so the test starts as a fresh install
    @Before
    fun freshInstall() {
        (SPUtils::class.java.getDeclaredField("SP_UTILS_MAP").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun appStartChecksTheSavedTokenKeepingAValidUserAndClearingARejectedOne() {
        val driver = AppDriver()
        TestUser.logIn(driver)
        val app = driver.app as MyApplication

        // a valid saved token: the start refreshes the saved user from user/checkToken
        SPUtils.getInstance("userInfo").put("nickName", "stale")
        app.onCreate()
        assertTrue(driver.waitUntil { SettingUtil.getUserInfo()?.nickName == "演示用户" })

        // a token the server rejects: the start clears the saved user
        SPUtils.getInstance("userInfo").put("token", "no-such-token")
        app.onCreate()
        assertTrue(driver.waitUntil { SettingUtil.getUserInfo() == null })
    }
}
