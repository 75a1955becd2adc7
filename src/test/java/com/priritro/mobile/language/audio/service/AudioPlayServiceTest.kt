package com.priritro.mobile.language.audio.service

import android.widget.SeekBar
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
import com.priritro.mobile.language.audio.activity.AudioIntroduceActivity
import com.priritro.mobile.language.audio.activity.AudioPlayActivity
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.xutils.DbManager
import org.xutils.x

@RunWith(AppTestRunner::class)
class AudioPlayServiceTest {

    private var startId = 1

    /** Hands the intents the app sent to the service on to the running one, as the system would. */
    private fun deliver(driver: AppDriver, service: ServiceController<AudioPlayService>) {
        while (true) {
            val intent = shadowOf(driver.app).nextStartedService ?: break
            service.withIntent(intent).startCommand(0, ++startId)
        }
        driver.settle()
    }

    @Test
    fun playerPlaysPausesChangesModeSeeksAndOffersPurchaseForALockedNextTrack() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioTestKit.TRACK), ShadowMediaPlayer.MediaInfo(60000, 0))
        val driver = AudioTestKit.driver()
        AudioIntroduceActivity.start(driver.app, "501")
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("01_早上好") != null })
        AudioTestKit.tapInRow(driver, "01_早上好", R.id.play_icon)
        assertTrue(driver.activity is AudioPlayActivity)

        val service = Robolectric.buildService(AudioPlayService::class.java, shadowOf(driver.app).nextStartedService).create().startCommand(0, 1)
        try {
            assertTrue(driver.waitUntil { AudioPlayService.playState == AudioPlayService.STATE_PLAY })
            assertEquals("01_早上好", driver.text("tv_audio_name"))
            assertEquals("日语每日听力", driver.text("tv_title"))
            val bar = driver.find("seek_bar") as SeekBar
            assertTrue(driver.waitUntil { bar.max == 60000 })

            driver.tap("iv_play")
            deliver(driver, service)
            assertEquals(AudioPlayService.STATE_PAUSE, AudioPlayService.playState)
            driver.tap("iv_play")
            deliver(driver, service)
            assertEquals(AudioPlayService.STATE_PLAY, AudioPlayService.playState)

            repeat(3) {
                if (driver.text("tv_mode") != "顺序播放") {
                    driver.tap("tv_mode")
                    deliver(driver, service)
                }
            }
            assertEquals(AudioPlayService.MODE_SEQUENTIAL, AudioPlayService.playMode)

            bar.progress = 30000
            shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
            deliver(driver, service)
            assertTrue(AudioPlayService.getCurrentPosition() >= 30000)

            driver.tap("tv_previous")
            deliver(driver, service)
            assertEquals("没有上一曲了", ShadowToast.getTextOfLatestToast())

            // the next track is neither free nor bought: it is not played, and the player offers the course
            driver.tap("tv_next")
            deliver(driver, service)
            assertNotNull(driver.screen(), driver.find("该课程不支持试听！"))
            assertEquals("a501101", AudioPlayService.getAudioId())
            assertEquals(AudioPlayService.STATE_PLAY, AudioPlayService.playState)

            // the position reached lands in the play history
            val history = x.getDb(DbManager.DaoConfig().setDbName("play_history.db").setDbVersion(1))
            assertTrue(driver.waitUntil {
                (history.selector(MediaPlayerInfo::class.java).where("mediaId", "=", "a501101").findFirst()?.position ?: 0L) >= 30000L
            })
        } finally {
            service.destroy()
        }
    }
}
