/*
 * Follows one track download from tap to disk. After logging in and opening course 501, a Recorder
 * on EventBus collects the state changes of track a501101 and the latest progress value while the
 * row's download icon is tapped. The test then checks the exact order of states, that the service
 * has stopped, the mp3 under the course folder, the record in the download database, and the row's
 * icons. The recorder is unregistered in finally.
 */
package com.priritro.mobile.language.audio.service

import android.view.View
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
import com.priritro.mobile.language.audio.activity.AudioIntroduceActivity
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.base.event.AudioDownLoadEvent
import com.priritro.mobile.language.base.event.DownLoadingEvent
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.utils.GlobalUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.xutils.x
import java.io.File

@RunWith(AppTestRunner::class)
class AudioDownLoadServiceTest {

    /**
     * Only states of a501101 are kept, so other downloads cannot add entries; progress holds the
     * last value of any download.
     */
    class Recorder {
        val states = ArrayList<String>()
        var progress = 0L

        @Subscribe
        fun onState(event: AudioDownLoadEvent) {
            // States are compared as strings: "1", "2" and "4" in the order they arrive.
            if (event.audioId == "a501101") states.add(event.state)
        }

        @Subscribe
        fun onProgress(event: DownLoadingEvent) {
            progress = event.progress
        }
    }

    @Test
    fun downloadIconQueuesTheTrackWhichGoesWaitingDownloadingDoneIntoTheCourseFolder() {
        val driver = AudioTestKit.driver()
        TestUser.logIn(driver)
        AudioIntroduceActivity.start(driver.app, "501")
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("01_早上好") != null })
        val recorder = Recorder()
        EventBus.getDefault().register(recorder)
        try {
            AudioTestKit.tapInRow(driver, "01_早上好", R.id.state_icon)
            // Polls until "4" arrives; the next line then requires exactly "1", "2", "4", with no
            // repeats or extra states.
            assertTrue(driver.waitUntil { recorder.states.lastOrNull() == "4" })
            assertEquals(listOf("1", "2", "4"), recorder.states)
            assertFalse(AudioDownLoadService.isDownloading())
            // with nothing left to download the service stops itself
            assertNull(driver.service(AudioDownLoadService::class.java))

            // The expected file is the download root plus the course id as its folder and the
            // track name plus .mp3, the layout AudioTestKit.seed also uses for finished records.
            val file = File(GlobalUtil.MY_DOWNLOAD_PATH + "501", "01_早上好.mp3")
            assertTrue(file.exists() && file.length() > 0)
            assertTrue(recorder.progress > 0)
            // Looked up by audio id; the saved state and path must match the finished file.
            val saved = x.getDb(GlobalUtil.getDownLoadDaoConfig()).findById(AudioDownloadInfo::class.java, "a501101")
            assertEquals("4", saved.state)
            assertEquals(file.absolutePath, saved.localAudioPath)
            val row = AudioTestKit.row(driver, "01_早上好")
            // A finished row shows the state icon and hides the status text.
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.state_icon).visibility)
            assertEquals(View.GONE, row.findViewById<View>(R.id.status_text).visibility)
        } finally {
            EventBus.getDefault().unregister(recorder)
        }
    }
}
