package com.priritro.mobile.language.utils

import com.blankj.utilcode.util.SPUtils
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AppTestRunner::class)
class UpdateManagerTest {
    private val apkUrl = "http://203.0.113.10:8080/files/app/language-standin.apk"
    private val apk = File(GlobalUtil.APK_DOWNLOAD_PATH + "1.0.0_1.apk")

    private fun startApp(): AppDriver {
        SPUtils.getInstance().put("agreeToTheAgreement", true)
        val driver = AppDriver().start()
        assertTrue(driver.waitUntil { driver.activity is IndexActivity })
        return driver
    }

    @Test
    fun updateShowsTheDescriptionAndDownloadsTheApkWithProgress() {
        apk.delete()
        val driver = startApp()
        try {
            val manager = UpdateManager(driver.activity, apkUrl, "新版本说明", 0)
            driver.settle()
            assertNotNull(driver.find("新版本说明"))
            assertNotNull(driver.find("下次再说"))
            driver.tap("立即更新")
            assertTrue(driver.waitUntil { apk.length() > 0 })
            assertEquals(File("stubs/server/data/files/app/language-standin.apk").length(), apk.length())
            assertEquals("下载中", manager.downLoadDialog?.content)
        } finally {
            apk.delete()
        }
    }

    @Test
    fun forcedUpdateHasOneButtonAndCannotBeDismissed() {
        apk.delete()
        val driver = startApp()
        UpdateManager(driver.activity, apkUrl, "必须更新", 1)
        driver.settle()
        assertNotNull(driver.find("立即更新"))
        assertNull(driver.find("tv_cancel"))
        driver.back()
        assertNotNull(driver.find("必须更新"))
    }
}
