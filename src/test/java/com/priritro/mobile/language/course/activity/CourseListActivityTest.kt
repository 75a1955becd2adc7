package com.priritro.mobile.language.course.activity

import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class CourseListActivityTest {

    @Test
    fun courseListOfALanguageShowsItsCoursesAndOpensOne() {
        val driver = AppDriver()
        CourseListActivity.start(driver.app, "1", "日语")
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("日语N3冲刺专题") != null })
        assertNotNull(driver.find("日语五十音入门"))
        driver.tap("日语五十音入门")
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
