package com.priritro.mobile.language.utils

import android.os.Process
import com.blankj.utilcode.util.SPUtils
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(AppTestRunner::class)
class UpdateManagerTest {
    private val apkUrl = "http://203.0.113.10:8080/files/app/language-standin.apk"
    /**
     * The file name the download is expected to write in the app's download folder.
     */
    private val apk = File(GlobalUtil.APK_DOWNLOAD_PATH + "1.0.0_1.apk")

    private fun startApp(): AppDriver {
        SPUtils.getInstance().put("agreeToTheAgreement", true)
        val driver = AppDriver().start()
        assertTrue(driver.waitUntil { driver.activity is IndexActivity })
        return driver
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a sandbox of its own, so the app's paths (computed once per process) are this app's
    fun updateShowsTheDescriptionAndDownloadsTheApkWithProgress() {
        // Removed first, so a file from an earlier run cannot satisfy the length check.
        apk.delete()
        val driver = startApp()
        try {
            // Here 0 gives an optional update with a later option; 1, in the next test, gives a
            // forced update with one button.
            val manager = UpdateManager(driver.activity, apkUrl, "新版本说明", 0)
            driver.settle()
            assertNotNull(driver.find("新版本说明"))
            assertNotNull(driver.find("下次再说"))
            // the download is done before the main thread runs again: its progress follows its start at once
            driver.find("立即更新")!!.performClick()
            // The served file's own length, so completion is checked byte for byte.
            val size = File("stubs/server/data/files/app/language-standin.apk").length()
            val end = System.currentTimeMillis() + 10000
            // Polls for up to 10 seconds for the file to reach its full length.
            while (apk.length() != size && System.currentTimeMillis() < end) Thread.sleep(20)
            // the progress dialog shows the download through to the install, which ends the app's process
            assertTrue(driver.screen(), driver.waitUntil { ShadowProcess.wasKilled(Process.myPid()) })
            assertNotEquals("下载失败，请重试", driver.lastToast())
            assertEquals(size, apk.length())
            // The dialog still shows the downloading text when the install ends the process.
            assertEquals("下载中", manager.downLoadDialog?.content)
        } finally {
            // Deleted even on failure, so the next test starts without the apk.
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
        // A forced update offers no cancel button.
        assertNull(driver.find("tv_cancel"))
        driver.back()
        assertNotNull(driver.find("必须更新"))
        // the app beneath takes no tap
        assertThrows(IllegalStateException::class.java) { driver.tap("ll_personal_center") }
    }
}
