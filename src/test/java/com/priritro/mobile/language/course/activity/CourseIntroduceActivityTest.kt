/*
 * Tests the course introduction page in four cases: a course with a free trial, a course without
 * one bought but left unpaid, the message tab for a guest and then after login, and collecting.
 * Each test goes through open, which starts the page and waits for its outline tab label before it
 * goes on. The tall screen matters because AppDriver.find skips views that lie outside their
 * window's bounds.
 */
package com.priritro.mobile.language.course.activity

import com.priritro.mobile.language.R
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.personal.activity.SponsorMessageActivity
import com.priritro.mobile.language.wxapi.WXPayEntryActivity
import com.xiao.nicevideoplayer.NiceVideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// a tall screen, so the outline's rows fit below the course header
@Config(qualifiers = "h900dp")
@RunWith(AppTestRunner::class)
class CourseIntroduceActivityTest {

    /**
     * Returns the same driver, so callers can chain on it or read its activity right away.
     */
    private fun open(driver: AppDriver, courseId: String): AppDriver {
        CourseIntroduceActivity.start(driver.app, courseId)
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("课程大纲") != null })
        return driver
    }

    @Test
    fun coursePageShowsTheCourseAndPlaysItsFreeTrial() {
        val driver = AppDriver()
        open(driver, "101")
        // text reads the TextView found by id name, so these checks compare the exact formatted
        // strings the page shows.
        assertEquals("5课时", driver.text("tv_class_hour"))
        assertEquals("¥99.00", driver.text("tv_preferential_price_1"))
        assertNotNull(driver.find("课程信息"))
        assertNotNull(driver.find("常见问题"))

        driver.tap("iv_play")
        val player = driver.activity!!.findViewById<NiceVideoPlayer>(R.id.nice_video_player)
        assertTrue(driver.screen(), driver.waitUntil { player.isPlaying })
    }

    @Test
    fun courseWithoutTrialOffersPurchaseFromItsOutlineAndStaysLockedUnpaid() {
        val driver = AppDriver()
        TestUser.logIn(driver)
        // The page instance is kept here, so the later identity check proves the same page came
        // back after payment and not a new one.
        val page = open(driver, "102").activity
        driver.tap("课程大纲")
        // find only returns views inside the visible area, so this also checks that the play
        // button is shown once the outline tab is open.
        assertNotNull(driver.screen(), driver.find("tv_play"))
        driver.tap("tv_play")
        assertNotNull(driver.screen(), driver.find("该课程不支持试听！"))
        driver.tap("购买")
        assertTrue(driver.screen(), driver.activity is WXPayEntryActivity)
        // the WeChat stand-in answers not paid
        assertTrue(driver.screen(), driver.waitUntil { driver.activity === page })
        // The toast is read after returning, so it is the latest one the page showed for the
        // unpaid answer.
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast())
        // The buy button still showing and the learn button absent mean the course stayed locked.
        assertNotNull(driver.find("tv_buy_big"))
        assertNull(driver.find("tv_to_learn"))
    }

    @Test
    fun messageTabAsksAGuestToLogInThenOpensTheCourseMessages() {
        val driver = open(AppDriver(), "101")
        driver.tap("留言反馈")
        // The login popup's phone field showing means the guest was asked to log in instead of
        // being taken to the messages.
        assertNotNull(driver.screen(), driver.find("edName"))
        // logging in on the popup reopens the course page
        driver.type("edName", TestUser.PHONE).type("edPass", TestUser.PASSWORD).tap("cb_user_agreement").tap("btn_submit")
        // Both conditions are needed: the popup has closed and the course page is showing again.
        assertTrue(driver.screen(), driver.waitUntil { driver.find("edName") == null && driver.find("课程大纲") != null })
        driver.tap("留言反馈")
        assertTrue(driver.screen(), driver.activity is SponsorMessageActivity)
    }

    @Test
    fun loggedInUserCollectsAndBuysTheCourseWhichStaysLocked() {
        val driver = AppDriver()
        TestUser.logIn(driver)
        open(driver, "101")
        val collect = driver.find("iv_more")!!
        // The starting state is read first, so the test works either way. The tap flips it and the
        // expected toast follows the direction: if wasCollected is true, the state turns false and
        // the cancel message is expected.
        val wasCollected = collect.isSelected
        driver.tap("iv_more")
        assertTrue(driver.waitUntil { collect.isSelected != wasCollected })
        assertEquals(if (wasCollected) "已取消收藏" else "课程收藏成功", ShadowToast.getTextOfLatestToast())

        driver.tap("tv_buy_big")
        assertTrue(driver.screen(), driver.activity is WXPayEntryActivity)
        // Waits for the payment activity to finish and the introduction page to be on top again.
        assertTrue(driver.screen(), driver.waitUntil { driver.activity is CourseIntroduceActivity })
        assertNotNull(driver.find("tv_buy_big"))
        assertNull(driver.find("tv_to_learn"))
    }
}
