/*
 * Logs the demo user in from the index screen, then checks the mine tab. It shows that user's
 * name, shows the update badge while the cache holds isUpdate = "1", and opens the downloads
 * screen. Account screens are closed after each test.
 */
package com.priritro.mobile.language.fragment2

import com.blankj.utilcode.util.CacheDoubleStaticUtils
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.personal.activity.MyDownLoadActivity
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.openIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MineFragmentTest {

    @After
    fun closeAccountScreens() = AccountSteps.closeAll()

    @Test
    fun mineTabShowsTheSavedUserTheUpdateBadgeAndOpensRows() {
        val driver = openIndex()
        TestUser.logIn(driver)
        // Stored before the tab is opened, so the badge is drawn from it. It is removed in finally
        // because CacheDoubleStaticUtils keeps it beyond this test, and later tests would show the
        // badge.
        CacheDoubleStaticUtils.put("isUpdate", "1")
        try {
            driver.tap("ll_personal_center")
            assertEquals("演示用户", driver.text("tv_userName"))
            assertTrue(driver.find("v_badge") != null)
            driver.tap("ll_download")
            assertTrue(driver.activity is MyDownLoadActivity)
        } finally {
            CacheDoubleStaticUtils.remove("isUpdate")
        }
    }
}
