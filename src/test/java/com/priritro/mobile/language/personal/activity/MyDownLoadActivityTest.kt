/*
 * Checks the downloads screen against tracks seeded straight into the download database with
 * AudioTestKit. One test covers the header that resumes and pauses all unfinished tracks while the
 * backend holds media responses. The other covers finished tracks grouped by course and deleted by
 * selection, which removes both their folder and their database rows.
 */
package com.priritro.mobile.language.personal.activity

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import backend.TestBackend
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.utils.GlobalUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.xutils.x
import java.io.File

@RunWith(AppTestRunner::class)
class MyDownLoadActivityTest {

    @Test
    fun headerResumesPausedDownloadsAndPausesThemAll() {
        val driver = AudioTestKit.driver()
        // Both tracks are seeded in state "3", which the header offers to resume; after the
        // pause-all step both rows are back in that state.
        AudioTestKit.seed("a501101", "01_早上好", "501", "日语每日听力", "3")
        AudioTestKit.seed("a501102", "02_在车站", "501", "日语每日听力", "3")
        MyDownLoadActivity.start(driver.app)
        driver.settle()
        assertEquals("点击进入下载列表", driver.text("tv_downloading_count"))
        assertEquals("继续下载", driver.text("tv_pause_all_download"))

        // a slow network keeps the first track downloading while the user pauses
        TestBackend.server.holdMedia(true)
        try {
            // resume: each paused track goes back to the service; the first downloads, the second waits
            driver.find("tv_pause_all_download")!!.performClick()
            driver.settle()
            // Two tracks are resumed but only one is counted: the second waits behind the first.
            assertEquals(driver.screen(), "1个视频正在下载", driver.text("tv_downloading_count"))
            assertEquals("暂停下载", driver.text("tv_pause_all_download"))

            // pause all: the downloading and the waiting track
            driver.find("tv_pause_all_download")!!.performClick()
            driver.settle()
            assertEquals("继续下载", driver.text("tv_pause_all_download"))
            val db = x.getDb(GlobalUtil.getDownLoadDaoConfig())
            assertEquals(listOf("3", "3"), db.findAll(AudioDownloadInfo::class.java).map { it.state })
        } finally {
            TestBackend.server.holdMedia(false)
        }

        driver.tap("tv_downloading_count")
        assertTrue(driver.activity is DownLoadingActivity)
    }

    @Test
    fun finishedDownloadsAreGroupedByCourseAndTheSelectedOnesAreDeleted() {
        val driver = AudioTestKit.driver()
        AudioTestKit.seed("a501101", "01_早上好", "501", "日语每日听力", "4")
        AudioTestKit.seed("a501102", "02_在车站", "501", "日语每日听力", "4")
        AudioTestKit.seed("a502101", "01_登机", "502", "韩语旅行会话", "4")
        MyDownLoadActivity.start(driver.app)
        driver.settle()
        val list = driver.find("rcv") as RecyclerView
        assertEquals(listOf("日语每日听力", "韩语旅行会话"), AudioTestKit.texts(list, R.id.course_name))
        // Course 501 has two seeded tracks and 502 has one, hence the counts 2 and 1 in list
        // order.
        assertEquals(listOf("已下载：2课时", "已下载：1课时"), AudioTestKit.texts(list, R.id.downloaded))
        // With every track in the finished state there is no pause-all header.
        assertNull(driver.find("tv_pause_all_download"))
        assertTrue(driver.text("tv_cache_size")!!.startsWith("已缓存"))

        driver.tap("fl_btn")
        AudioTestKit.tapInRow(driver, "日语每日听力", R.id.check_layout)
        driver.tap("tv_delete").tap("确定")
        assertEquals(listOf("韩语旅行会话"), AudioTestKit.texts(list, R.id.course_name))
        // Deleting the 501 group removes its folder under MY_DOWNLOAD_PATH and both of its
        // database rows, leaving only a502101.
        assertFalse(File(GlobalUtil.MY_DOWNLOAD_PATH + "501").exists())
        assertEquals(listOf("a502101"), x.getDb(GlobalUtil.getDownLoadDaoConfig()).findAll(AudioDownloadInfo::class.java).map { it.audioId })
        assertEquals(View.GONE, driver.activity!!.findViewById<View>(R.id.ll_to_delete).visibility)

        driver.tap("韩语旅行会话")
        assertTrue(driver.activity is DownLoadItemDetailActivity)
        // The course id reaches the detail screen under the key languageId.
        assertEquals("502", driver.activity!!.intent.getStringExtra("languageId"))
    }
}
