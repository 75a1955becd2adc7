package com.priritro.mobile.language.base

import com.blankj.utilcode.util.SPUtils
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.utils.SettingUtil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MyApplicationTest {


    @Test
    fun appStartChecksTheSavedTokenKeepingAValidUserAndClearingARejectedOne() {
        val driver = AppDriver()
        TestUser.logIn(driver)
        // onCreate is called again by hand so the start's token check runs on what is saved at
        // that moment.
        val app = driver.app as MyApplication

        // a valid saved token: the start refreshes the saved user from user/checkToken
        SPUtils.getInstance("userInfo").put("nickName", "stale")
        app.onCreate()
        assertTrue(driver.waitUntil { SettingUtil.getUserInfo()?.nickName == "演示用户" })

        // a token the server rejects: the start clears the saved user
        SPUtils.getInstance("userInfo").put("token", "no-such-token")
        app.onCreate()
        // The check answers asynchronously, so the test waits instead of asserting at once.
        assertTrue(driver.waitUntil { SettingUtil.getUserInfo() == null })
    }
}
