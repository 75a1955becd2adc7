/*
 * Seeds two downloads with states "1" and "3" and drives the downloading screen. Tapping the "1"
 * row stores "3" and shows 暂停中, and tapping the "3" row lets it download until its state is "4".
 * In selection mode, deleting removes the checked row from both the list and the database.
 */
package com.priritro.mobile.language.personal.activity

import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.utils.GlobalUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast
import org.xutils.x

@RunWith(AppTestRunner::class)
class DownLoadingActivityTest {

    @Test
    fun tapPausesAWaitingRowResumesAPausedOneAndDeleteRemovesTheSelected() {
        val driver = AudioTestKit.driver()
        AudioTestKit.seed("a501101", "01_早上好", "501", "日语每日听力", "1")
        AudioTestKit.seed("a501102", "02_在车站", "501", "日语每日听力", "3")
        DownLoadingActivity.start(driver.app)
        driver.settle()
        assertEquals("等待中", AudioTestKit.row(driver, "01_早上好").findViewById<android.widget.TextView>(R.id.exp_item_btn).text.toString())

        val db = x.getDb(GlobalUtil.getDownLoadDaoConfig())
        // Reads the state from the database by audio id, so the checks cover what the app saved,
        // not just the label.
        val state = { id: String -> db.findById(AudioDownloadInfo::class.java, id)?.state }
        driver.tap("01_早上好")
        assertEquals("3", state("a501101"))
        assertEquals("暂停中", AudioTestKit.row(driver, "01_早上好").findViewById<android.widget.TextView>(R.id.exp_item_btn).text.toString())

        // the paused track downloads from its own record's address
        driver.tap("02_在车站")
        // Polled, because the resumed download finishes asynchronously against the test server.
        assertTrue(driver.waitUntil { state("a501102") == "4" })

        // Only 01_早上好 is checked after fl_btn, so exactly a501102 must remain once the delete is
        // confirmed.
        driver.tap("fl_btn")
        AudioTestKit.tapInRow(driver, "01_早上好", R.id.widget_check)
        driver.tap("tv_delete").tap("确定")
        assertEquals("记录已删除", ShadowToast.getTextOfLatestToast())
        assertNull(driver.find("01_早上好"))
        assertEquals(listOf("a501102"), db.findAll(AudioDownloadInfo::class.java).map { it.audioId })
    }
}
