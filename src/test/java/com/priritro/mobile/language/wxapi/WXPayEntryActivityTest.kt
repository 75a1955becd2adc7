package com.priritro.mobile.language.wxapi

import backend.TestBackend
import com.priritro.mobile.language.course.activity.AlreadyBoughtCourseActivity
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

    /** The stand-in server's order statuses for the course ("0" created, "2" cancelled). */
    private fun orderStatuses(courseId: String): List<String> {
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val orders = TestBackend.server.field("store")!!.field("orders") as Map<*, *>
        return orders.values.filter { it!!.field("courseId") == courseId }.map { it!!.field("status").toString() }
    }

    private fun openPaidCourse(driver: AppDriver): CourseIntroduceActivity {
        TestUser.logIn(driver)
        CourseIntroduceActivity.start(driver.app, "102")
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("tv_buy_big")?.isEnabled == true })
        return driver.activity as CourseIntroduceActivity
    }

    @Test
    fun buyingACourseThatWeChatLeavesUnpaidCancelsTheOrder() {
        val driver = AppDriver()
        val page = openPaidCourse(driver)
        driver.tap("tv_buy_big")
        assertTrue(driver.screen(), driver.waitUntil { driver.activity === page })
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("2"), orderStatuses("102").distinct())
        assertTrue(driver.find("tv_buy_big")!!.isShown)
    }

    @Test
    fun aPaidCourseClosesItsPageAndShowsPaySuccess() {
        val driver = AppDriver()
        val page = openPaidCourse(driver)
        WXAPIFactory.setTestPayResult(0)
        try {
            driver.tap("tv_buy_big")
            assertTrue(driver.screen(), driver.waitUntil { driver.activity is PaySuccessActivity })
        } finally {
            WXAPIFactory.setTestPayResult(-2)
        }
        assertTrue(page.isFinishing || page.isDestroyed)
        driver.tap("去学习")
        assertTrue(driver.screen(), driver.activity is AlreadyBoughtCourseActivity)
    }
}
