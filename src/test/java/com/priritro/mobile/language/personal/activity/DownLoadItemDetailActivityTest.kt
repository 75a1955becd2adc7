/*
 * Seeds two downloaded tracks of course 501 through AudioTestKit and opens that course's download
 * detail screen. It checks the rows, local playback in name order, and deleting a row by long
 * press. Recorder counts DLDeleteUpdateEvent posts on the default EventBus while it is registered,
 * so the test can assert exactly one delete event.
 */
package com.priritro.mobile.language.personal.activity

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
import com.priritro.mobile.language.audio.activity.AudioPlayActivity
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.audio.service.AudioPlayService
import com.priritro.mobile.language.base.event.DLDeleteUpdateEvent
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.utils.GlobalUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.xutils.x
import java.io.File

@RunWith(AppTestRunner::class)
class DownLoadItemDetailActivityTest {

    /**
     * Registered only inside the try below and unregistered in finally, so its count covers just
     * the delete step and the default bus keeps no stale subscriber.
     */
    class Recorder {
        var deletes = 0

        @Subscribe
        fun onDelete(event: DLDeleteUpdateEvent) {
            deletes++
        }
    }

    @Test
    fun downloadedCourseListsTracksByNamePlaysTheLocalFilesAndDeletesARow() {
        val driver = AudioTestKit.driver()
        // The second track is seeded first, so the order checked below comes from sorting by name,
        // not from insertion order.
        val second = AudioTestKit.seed("a501102", "02_在车站", "501", "日语每日听力", "4")
        val first = AudioTestKit.seed("a501101", "01_早上好", "501", "日语每日听力", "4")
        DownLoadItemDetailActivity.start(driver.app, "501", "日语每日听力")
        driver.settle()
        assertEquals("日语每日听力", driver.text("titleTt"))
        val list = driver.find("rcv") as RecyclerView
        assertEquals(listOf("01_早上好", "02_在车站"), AudioTestKit.texts(list, R.id.audio_name))
        assertEquals(listOf("2.00KB", "2.00KB"), AudioTestKit.texts(list, R.id.audio_size))

        // the course's files play from the device, in name order
        AudioTestKit.tapInRow(driver, "01_早上好", R.id.audio_cover)
        assertTrue(driver.activity is AudioPlayActivity)
        // The local path of the track the service is playing; comparing it with each seed's file
        // shows playback uses the copy on the device.
        val playing = { AudioPlayService.getAudioParentInfo().audio?.localPath }
        assertTrue(driver.waitUntil { AudioPlayService.playState == AudioPlayService.STATE_PLAY && playing() == first.localAudioPath })
        driver.tap("tv_next")
        assertTrue(driver.waitUntil { AudioPlayService.playState == AudioPlayService.STATE_PLAY && playing() == second.localAudioPath })
        // The service is stopped before leaving, so playback does not carry on into the delete
        // step.
        driver.app.stopService(Intent(driver.app, AudioPlayService::class.java))
        driver.tap("tv_back")
        assertTrue(driver.activity is DownLoadItemDetailActivity)

        val recorder = Recorder()
        EventBus.getDefault().register(recorder)
        try {
            AudioTestKit.row(driver, "02_在车站").performLongClick()
            // After 确定 the row, its file and its database record are gone, leaving only a501101,
            // and one DLDeleteUpdateEvent has been posted.
            driver.settle().tap("确定")
            assertEquals(listOf("01_早上好"), AudioTestKit.texts(list, R.id.audio_name))
            assertFalse(File(second.localAudioPath).exists())
            assertEquals(listOf("a501101"), x.getDb(GlobalUtil.getDownLoadDaoConfig()).findAll(AudioDownloadInfo::class.java).map { it.audioId })
            assertEquals(1, recorder.deletes)
        } finally {
            EventBus.getDefault().unregister(recorder)
        }
    }
}
