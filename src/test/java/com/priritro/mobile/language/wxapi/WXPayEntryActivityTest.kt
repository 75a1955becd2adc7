/*
 * Drives a course purchase through the WeChat pay flow against TestBackend, with WXAPIFactory's
 * test pay result choosing the outcome. The test server's orders are read and changed through
 * reflection on its private store. Each test can then check the statuses the app's calls produced.
 * Where the server gets no payment notice, the test marks the order paid itself. Each finally
 * restores what its test changed.
 */
package com.priritro.mobile.language.wxapi

import backend.TestBackend
import com.priritro.mobile.language.course.activity.AlreadyBoughtCourseActivity
import com.priritro.mobile.language.course.activity.CourseDetailActivity
import com.priritro.mobile.language.course.activity.CourseIntroduceActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.pay.PaySuccessActivity
import com.tencent.mm.sdk.openapi.WXAPIFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class WXPayEntryActivityTest {

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones;
     * the field is then opened for access.
     */
    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }
    /**
     * Reaches the server's store, then its orders map, and keeps the orders whose courseId
     * matches.
     */
    private fun orders(courseId: String) =
        (TestBackend.server.field("store").get(TestBackend.server).let { it.field("orders").get(it) } as Map<*, *>).values.filter { it!!.field("courseId").get(it) == courseId }

    /** The stand-in server's order statuses for the course ("0" created, "1" paid, "2" cancelled). */
    private fun orderStatuses(courseId: String): List<String> = orders(courseId).map { it!!.field("status").get(it).toString() }

    /** Sets the course's orders to the status, as WeChat's notice of payment would on the real backend. */
    private fun setOrderStatus(courseId: String, from: String, to: String) =
        orders(courseId).filter { it!!.field("status").get(it) == from }.forEach {
            // Only orders currently at from move; each also gets a pay time of now, as a paid
            // order would carry.
            it!!.field("status").set(it, to)
            it.field("payTime").setLong(it, System.currentTimeMillis())
        }

    private fun openPaidCourse(driver: AppDriver): CourseIntroduceActivity {
        TestUser.logIn(driver)
        CourseIntroduceActivity.start(driver.app, "102")
        driver.settle()
        // An enabled buy button marks the course page as loaded for the logged-in user.
        assertTrue(driver.screen(), driver.waitUntil { driver.find("tv_buy_big")?.isEnabled == true })
        return driver.activity as CourseIntroduceActivity
    }

    @Test
    fun buyingACourseThatWeChatLeavesUnpaidCancelsTheOrder() {
        val driver = AppDriver()
        val page = openPaidCourse(driver)
        driver.tap("tv_buy_big")
        // With the pay result that the other test restores in its finally, the purchase returns to
        // the same page with the cancelled toast.
        assertTrue(driver.screen(), driver.waitUntil { driver.activity === page })
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast())
        // distinct() collapses every order for course 102, earlier ones included, so all of them
        // must be cancelled.
        assertEquals(listOf("2"), orderStatuses("102").distinct())
        assertTrue(driver.find("tv_buy_big")!!.isShown)
    }

    @Test
    fun aPaidCourseClosesItsPageShowsPaySuccessAndMyCoursesOpensIt() {
        val driver = AppDriver()
        val page = openPaidCourse(driver)
        // Result 0 makes the payment succeed; the finally puts back -2, so later tests take the
        // cancel path.
        WXAPIFactory.setTestPayResult(0)
        try {
            driver.tap("tv_buy_big")
            assertTrue(driver.screen(), driver.waitUntil { driver.activity is PaySuccessActivity })
        } finally {
            WXAPIFactory.setTestPayResult(-2)
        }
        // A successful payment closes the course page.
        assertTrue(page.isFinishing || page.isDestroyed)
        // the stand-in server is told of no payment: the test marks the order paid, and My courses lists it
        setOrderStatus("102", "0", "1")
        try {
            driver.tap("去学习")
            assertTrue(driver.screen(), driver.activity is AlreadyBoughtCourseActivity)
            assertTrue(driver.screen(), driver.waitUntil { driver.find("日语N3冲刺专题") != null })
            driver.tap("日语N3冲刺专题")
            assertTrue(driver.screen(), driver.activity is CourseDetailActivity)
        } finally {
            // Returns the orders to cancelled, so the course is not left bought for later tests on
            // the same server.
            setOrderStatus("102", "1", "2")
        }
    }
}
