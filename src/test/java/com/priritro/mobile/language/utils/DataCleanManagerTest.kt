/*
 * Checks how DataCleanManager measures the cache, how the settings screen clears it, and how byte
 * counts are formatted into unit strings.
 */
package com.priritro.mobile.language.utils

import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.personal.activity.SettingListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AppTestRunner::class)
class DataCleanManagerTest {

    @Test
    fun settingsClearCacheEmptiesTheCacheAndShowsItsNewSize() {
        val driver = AppDriver()
        // 3 × 1024 = 3072 bytes sit in a nested folder, so the size count must descend into
        // subfolders to reach "3.00KB".
        val cached = File(driver.app.cacheDir, "pages/page.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3 * 1024)) }
        assertEquals("3.00KB", DataCleanManager.getCacheSize(driver.app.cacheDir))
        SettingListActivity.start(driver.app)
        driver.settle()
        driver.tap("ll_cache")
        assertEquals("缓存清理成功", ShadowToast.getTextOfLatestToast())
        assertFalse(cached.exists())
        // The size label updates some time after the tap, so the test waits before reading it; an
        // empty cache reads "0.0".
        driver.wait(600)
        assertEquals("0.0", driver.text("tv_cache"))
    }

    @Test
    fun sizesAreFormattedInTheLargestFittingUnit() {
        // Below 1024 bytes the value keeps one decimal and gets no unit; 1536 / 1024 = 1.5 gives
        // "1.50KB" and 2359296 / 1024² = 2.25 gives "2.25MB".
        assertEquals("512.0", DataCleanManager.getFormatSize(512L))
        assertEquals("1.50KB", DataCleanManager.getFormatSize(1536L))
        assertEquals("2.25MB", DataCleanManager.getFormatSize(2359296L))
        assertEquals("1.00GB", DataCleanManager.getFormatSize(1024.0 * 1024 * 1024))
        assertEquals("2.00TB", DataCleanManager.getFormatSize(2.0 * 1024 * 1024 * 1024 * 1024))
    }
}
