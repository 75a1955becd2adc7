/*
 * Logs the demo user in from the Mine tab, then checks the settings screen's about page, version
 * check and cache clearing. It also checks that logging out clears the stored user info and
 * returns the Mine tab to its logged-out label.
 */
package com.priritro.mobile.language.personal.activity

import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.openIndex
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.until
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.submit
import com.priritro.mobile.language.utils.SettingUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SettingListActivityTest {

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Runs after each test, pass or fail, so the screens opened here are finished even when an
     * assertion stopped the test midway.
     */
    @After
    fun closeAccountScreens() = AccountSteps.closeAll()

    @Test
    fun settingsShowAboutVersionAndCacheThenLogoutResetsTheMineTab() {
        val driver = openIndex().tap("ll_personal_center").tap("v_status")
        until(driver) { driver.find("edName") != null }
        driver.type("edName", TestUser.PHONE).type("edPass", TestUser.PASSWORD).tap("cb_user_agreement")
        submit(driver)
        until(driver) { driver.activity is IndexActivity }
        assertEquals("演示用户", driver.text("tv_userName"))

        // A 4096-byte file in the cache directory gives the cache row something to clear; the 600
        // ms wait after the tap lets the clearing finish before the file's absence is checked.
        val junk = File(driver.app.cacheDir, "junk").apply { writeBytes(ByteArray(4096)) }
        driver.tap("ll_settings")
        driver.tap("ll_about_us")
        assertTrue(driver.activity is AboutUsActivity)
        driver.back()
        driver.tap("ll_version")
        until(driver) { toast() == "当前已是最新版本" }
        driver.tap("ll_cache").wait(600)
        assertFalse(junk.exists())

        // Logout asks for confirmation before it clears the user and returns to the index screen.
        driver.tap("tv_login_out").tap("确定")
        until(driver) { driver.activity is IndexActivity }
        assertEquals("已退出登录", toast())
        assertNull(SettingUtil.getUserInfo())
        assertEquals("点击登录", driver.text("tv_userName"))
    }
}
