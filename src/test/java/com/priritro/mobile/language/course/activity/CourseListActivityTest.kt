/*
 * Checks a language's course list in two cases: paged loading where a failed page request is
 * retried on a later scroll, and the empty message for a language with no courses.
 */
package com.priritro.mobile.language.course.activity

import androidx.recyclerview.widget.RecyclerView
import backend.TestBackend
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class CourseListActivityTest {

    @Test
    fun courseListOfALanguageShowsItsCoursesPageByPageAndOpensOne() {
        val driver = AppDriver()
        CourseListActivity.start(driver.app, "1", "日语")
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("日语N3冲刺专题") != null })
        assertNotNull(driver.find("日语五十音入门"))
        // language 1 has 11 video courses and the list asks for pages of 10: its end loads the 11th,
        // asked for again after the first try fails
        val list = driver.find("rcv") as RecyclerView
        // failNext makes the next request to that path fail, so the first scroll to the end shows
        // the network toast instead of the eleventh course.
        TestBackend.server.failNext("/v2/app/course/selectCoursesByLanguageId")
        list.scrollBy(0, 2000)
        assertTrue(driver.screen(), driver.waitUntil { driver.lastToast() == "网络连接不可用" })
        // Each poll scrolls up a little and back down to the end, which triggers loading the next
        // page again, until the eleventh course row is visible.
        assertTrue(driver.screen(), driver.waitUntil { list.scrollBy(0, -100); list.scrollBy(0, 2000); driver.find("日本語講座11") != null })
        // Ten courses from the first page plus one from the second gives 11, so the retry added no
        // duplicate row.
        assertEquals(11, list.adapter!!.itemCount)
        driver.tap("日本語講座11")
        assertTrue(driver.activity is CourseIntroduceActivity)
    }

    @Test
    fun courseListOfALanguageWithoutCoursesSaysSo() {
        val driver = AppDriver()
        CourseListActivity.start(driver.app, "4", "法语")
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("还没有课程") != null })
    }
}
