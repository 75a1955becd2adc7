/*
 * Runs from a course's detail page into the video player and checks three things: playback starts
 * full screen, a broadcast with the audio service's notification action goes out, and leaving
 * after some play time saves the video's progress to the play-history database. AppDriver gives
 * every media source MEDIA_LENGTH_MS, which is why the saved duration can be compared with that
 * constant.
 */
package com.priritro.mobile.language.base

import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.service.AudioPlayService
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.course.activity.CourseDetailActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.xiao.nicevideoplayer.NiceVideoPlayer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.xutils.DbManager
import org.xutils.x

@RunWith(AppTestRunner::class)
class MediaPlayerActivityTest {

    @Test
    fun videoPlayerPlaysTheVideoAndSavesItsProgressToPlayHistory() {
        val driver = AppDriver()
        // AppDriver() opens no activity by itself; this call only records the started intent, and
        // settle then opens it.
        CourseDetailActivity.start(driver.app, "101", "日语五十音入门", "")
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("tv_play") != null })
        driver.tap("tv_play")

        val player = driver.activity!!.findViewById<NiceVideoPlayer>(R.id.nice_video_player)
        assertTrue(driver.screen(), driver.waitUntil { player.isPlaying })
        assertTrue(player.isFullScreen)
        assertTrue(shadowOf(driver.app).broadcastIntents.any { it.action == AudioPlayService.ACTION_NOTIFICATION })
        // 1500 ms of real and clock time lets the player advance, so the saved position can be
        // checked as above zero.
        driver.wait(1500)

        driver.back()
        assertTrue(driver.screen(), driver.activity is CourseDetailActivity)
        val db = x.getDb(DbManager.DaoConfig().setDbName("play_history.db").setDbVersion(1))
        assertTrue(driver.waitUntil {
            // The row is looked up by the course id passed to start above, so it ties the saved
            // video to that course.
            val saved = db.selector(MediaPlayerInfo::class.java).where("parentId", "=", "101").findFirst()
            saved?.mediaId == "v101101" && saved.position > 0 && saved.duration == AppDriver.MEDIA_LENGTH_MS.toLong()
        })
    }
}
