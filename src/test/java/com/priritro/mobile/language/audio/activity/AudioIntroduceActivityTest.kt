/*
 * Logs in, opens the course page of course 501 and checks its name, class-hour text, unit heading
 * and track list. A tap on the play icon of a locked track must bring up the purchase dialog; its
 * pay flow ends cancelled and returns to the same page. A tap on the free track must open the
 * player and start track a501101, after which the play service is stopped so it does not run on
 * into later tests.
 */
package com.priritro.mobile.language.audio.activity

import android.content.Intent
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
import com.priritro.mobile.language.audio.service.AudioPlayService
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class AudioIntroduceActivityTest {

    @Test
    fun coursePagePlaysAFreeTrackAndOffersPurchaseForALockedOne() {
        val driver = AudioTestKit.driver()
        TestUser.logIn(driver)
        AudioIntroduceActivity.start(driver.app, "501")
        driver.settle()
        // The screen dump is the assertion message, so a timeout shows what was on screen.
        assertTrue(driver.screen(), driver.waitUntil { driver.find("01_早上好") != null })
        assertEquals("日语每日听力", driver.text("tv_course_name"))
        assertEquals("5课时", driver.text("tv_class_hour"))
        assertNotNull(driver.find("第一单元 日常"))

        AudioTestKit.tapInRow(driver, "02_在车站", R.id.play_icon)
        assertNotNull(driver.screen(), driver.find("该课程不支持试听！"))
        // the dialog's buy button opens the pay screen; WeChat leaves the order unpaid, so it is cancelled and the course stays locked
        val page = driver.activity
        driver.tap("购买")
        // Waits until control is back on the very same page instance and the cancel toast has
        // appeared.
        assertTrue(driver.screen(), driver.waitUntil { driver.activity === page && ShadowToast.getTextOfLatestToast() == "支付已取消" })
        // The buy button still showing means the course stayed locked.
        assertTrue(driver.find("tv_buy")!!.isShown)

        AudioTestKit.tapInRow(driver, "01_早上好", R.id.play_icon)
        assertTrue(driver.screen(), driver.activity is AudioPlayActivity)
        // Both values are polled together because playback starts asynchronously; a501101 is the
        // id of the free first track.
        assertTrue(driver.waitUntil { AudioPlayService.playState == AudioPlayService.STATE_PLAY && AudioPlayService.getAudioId() == "a501101" })
        driver.app.stopService(Intent(driver.app, AudioPlayService::class.java))
        driver.settle()
    }
}
