/*
 * Exercises the audio play service through its player screen and its notification. play() opens a
 * course page and taps a track so the player screen starts the service, and each test's finally
 * calls stop() so the service does not run on into the next test. The tests cover play and pause,
 * cycling the mode, seeking, a locked next track that leaves playback on the current one, resuming
 * from a position stored in SharedPreferences, moving on when a track ends, the notification
 * buttons, and a video that stops audio. Most results are read from static values of
 * AudioPlayService and polled, because the service changes them asynchronously.
 * SystemPendingIntent, used by the notification test alone, gives every broadcast PendingIntent
 * its own copy of the intent.
 */
package com.priritro.mobile.language.audio.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import com.blankj.utilcode.util.SPUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
import com.priritro.mobile.language.audio.activity.AudioIntroduceActivity
import com.priritro.mobile.language.audio.activity.AudioPlayActivity
import com.priritro.mobile.language.base.MediaPlayerActivity
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.utils.AudioPlayerUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPendingIntent
import org.robolectric.shadows.ShadowToast
import org.xutils.DbManager
import org.xutils.x

@RunWith(AppTestRunner::class)
class AudioPlayServiceTest {

    /** Plays the track from its course page: the player screen starts the service, which the device runs. */
    private fun play(driver: AppDriver, courseId: String, track: String): AudioPlayService {
        AudioIntroduceActivity.start(driver.app, courseId)
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { driver.find(track) != null })
        AudioTestKit.tapInRow(driver, track, R.id.play_icon)
        assertTrue(driver.activity is AudioPlayActivity)
        // The service must already be running after the tap; !! fails the test here if it is not.
        return driver.service(AudioPlayService::class.java)!!
    }

    // the service runs on between tests' apps unless it is stopped
    private fun stop(driver: AppDriver) {
        driver.app.stopService(Intent(driver.app, AudioPlayService::class.java))
        driver.settle()
    }

    @Test
    fun playerPlaysPausesChangesModeSeeksAndOffersPurchaseForALockedNextTrack() {
        val driver = AudioTestKit.driver()
        TestUser.logIn(driver)
        play(driver, "501", "01_早上好")
        try {
            assertTrue(driver.waitUntil { AudioPlayService.playState == AudioPlayService.STATE_PLAY })
            assertEquals("01_早上好", driver.text("tv_audio_name"))
            assertEquals("日语每日听力", driver.text("tv_title"))
            val bar = driver.find("seek_bar") as SeekBar
            // The seek bar's max must reach 60000, the track length in milliseconds that the seeks
            // to 30000 here and 59000 in the next test rely on.
            assertTrue(driver.waitUntil { bar.max == 60000 })

            driver.tap("iv_play")
            // Each iv_play tap toggles playback, and the shared player's isPlaying is checked
            // alongside the service's state.
            assertEquals(AudioPlayService.STATE_PAUSE, AudioPlayService.playState)
            assertFalse(AudioPlayerUtil.instance.isPlaying)
            driver.tap("iv_play")
            assertEquals(AudioPlayService.STATE_PLAY, AudioPlayService.playState)
            assertTrue(AudioPlayerUtil.instance.isPlaying)

            // The mode label is tapped up to three times until it shows the sequential mode, so
            // the loop ends there whatever the starting mode, provided the cycle reaches it within
            // three taps.
            repeat(3) {
                if (driver.text("tv_mode") != "顺序播放") {
                    driver.tap("tv_mode")
                        }
            }
            assertEquals(AudioPlayService.MODE_SEQUENTIAL, AudioPlayService.playMode)

            // The listener's onStopTrackingTouch is called by hand, as a finished drag would call
            // it, so the seek goes through the screen's own handler.
            bar.progress = 30000
            shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
            driver.settle()
            assertTrue(AudioPlayService.getCurrentPosition() >= 30000)

            driver.tap("tv_previous")
            // On the first track, previous only shows a toast.
            assertEquals("没有上一曲了", ShadowToast.getTextOfLatestToast())

            // the next track is neither free nor bought: it is not played, and the player offers the course
            driver.tap("tv_next")
            assertNotNull(driver.screen(), driver.find("该课程不支持试听！"))
            // The refused next track leaves the current track id and the playing state unchanged.
            assertEquals("a501101", AudioPlayService.getAudioId())
            assertEquals(AudioPlayService.STATE_PLAY, AudioPlayService.playState)
            // its buy button takes the course to the pay screen; WeChat leaves it unpaid
            driver.tap("购买")
            assertTrue(driver.screen(), driver.waitUntil { driver.activity is AudioPlayActivity && ShadowToast.getTextOfLatestToast() == "支付已取消" })

            // the position reached lands in the play history
            val history = x.getDb(DbManager.DaoConfig().setDbName("play_history.db").setDbVersion(1))
            assertTrue(driver.waitUntil {
                (history.selector(MediaPlayerInfo::class.java).where("mediaId", "=", "a501101").findFirst()?.position ?: 0L) >= 30000L
            })
        } finally {
            stop(driver)
        }
    }

    @Test
    fun aTrackResumesFromItsSavedPositionAndWhenFinishedTheNextOneFollows() {
        val driver = AudioTestKit.driver()
        // an earlier playback stopped 20 s into the first track
        SPUtils.getInstance("play_info").put("a502101", 20000)
        play(driver, "502", "01_登机")
        try {
            assertTrue(driver.waitUntil { AudioPlayService.playState == AudioPlayService.STATE_PLAY })
            assertTrue(driver.waitUntil { AudioPlayService.getCurrentPosition() >= 20000 })
            repeat(3) {
                if (driver.text("tv_mode") != "顺序播放") {
                    driver.tap("tv_mode")
                        }
            }
            val bar = driver.find("seek_bar") as SeekBar
            // Seeking to 59000 of the 60000 ms track leaves about one second, so the track ends
            // and the sequential mode moves on to a502102 within the wait.
            bar.progress = 59000
            shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
            driver.settle()
            assertTrue(driver.screen(), driver.waitUntil { AudioPlayService.getAudioId() == "a502102" })
            assertTrue(driver.waitUntil { AudioPlayService.playState == AudioPlayService.STATE_PLAY && driver.text("tv_audio_name") == "02_入境" })
        } finally {
            stop(driver)
        }
    }

    /** The system keeps a copy of a PendingIntent's intent; Robolectric keeps the app's object, which the service reuses for every button. */
    @Implements(PendingIntent::class)
    class SystemPendingIntent : ShadowPendingIntent() {
        /**
         * Replaces getBroadcast: the shadow's own private getBroadcast is called by reflection
         * with Intent(intent), so every PendingIntent holds a separate copy and a later change to
         * the reused intent cannot alter a button that is already built.
         */
        companion object {
            @JvmStatic
            @Implementation(methodName = "getBroadcast")
            fun getBroadcastCopy(context: Context, requestCode: Int, intent: Intent, flags: Int): PendingIntent =
                ShadowPendingIntent::class.java.getDeclaredMethod("getBroadcast", Context::class.java, Int::class.java, Intent::class.java, Int::class.java)
                    .apply { isAccessible = true }.invoke(null, context, requestCode, Intent(intent), flags) as PendingIntent
        }
    }

    @Test
    @Config(shadows = [SystemPendingIntent::class])
    fun notificationButtonsToggleSkipBackAndForthAndClose() {
        val driver = AudioTestKit.driver()
        val service = play(driver, "502", "01_登机")
        try {
            // Waits until the service has posted its foreground notification, whose big view the
            // taps below are made on.
            assertTrue(driver.waitUntil { shadowOf(service).lastForegroundNotification != null })
            // the system draws the notification's big view; a tap on a button sends its PendingIntent
            val tap = { id: Int ->
                val view = shadowOf(service).lastForegroundNotification.bigContentView.apply(driver.app, FrameLayout(driver.app))
                view.findViewById<View>(id).performClick()
                driver.settle()
            }
            assertTrue(driver.waitUntil { AudioPlayService.playState == AudioPlayService.STATE_PLAY })
            // The tap lambda reads lastForegroundNotification again on every call, so each tap
            // uses the buttons of the newest notification.
            tap(R.id.notification_play_pause_big)
            assertEquals(AudioPlayService.STATE_PAUSE, AudioPlayService.playState)
            tap(R.id.notification_play_pause_big)
            assertEquals(AudioPlayService.STATE_PLAY, AudioPlayService.playState)
            // On course 502, next and previous move between a502101 and a502102.
            tap(R.id.notification_next_big)
            assertEquals("a502102", AudioPlayService.getAudioId())
            tap(R.id.notification_previous_big)
            assertEquals("a502101", AudioPlayService.getAudioId())
            // Close must stop the service entirely, not only pause it.
            tap(R.id.notification_close_big)
            assertNull(driver.service(AudioPlayService::class.java))
        } finally {
            stop(driver)
        }
    }

    @Test
    fun aVideoStartingStopsTheAudioPlayback() {
        val driver = AudioTestKit.driver()
        play(driver, "502", "01_登机")
        try {
            assertTrue(driver.waitUntil { AudioPlayService.playState == AudioPlayService.STATE_PLAY })
            val clip = "http://203.0.113.10:8080/files/media/clip_sd.mp4"
            // Opening the video screen is the only action taken; the check below requires the
            // audio service to have stopped as a result.
            MediaPlayerActivity.start(driver.app, MediaPlayerInfo("v1011", "日语五十音入门", "", clip, "第1课", "101", "video", "t1", 0L, 0L), false)
            driver.settle()
            assertTrue(driver.screen(), driver.activity is MediaPlayerActivity)
            assertNull(driver.service(AudioPlayService::class.java))
        } finally {
            stop(driver)
        }
    }
}
