package com.priritro.mobile.language.fragment2

import com.priritro.mobile.language.course.activity.CourseIntroduceActivity
import com.priritro.mobile.language.course.activity.CourseListActivity
import com.priritro.mobile.language.course.activity.SearchCourseActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// a tall screen, so the second section fits below the banner and the language grid
@Config(qualifiers = "h1000dp")
@RunWith(AppTestRunner::class)
class CourseHomeFragmentTest {

    @Test
    fun courseHomeShowsTheServerIndexAndOpensListsCoursesAndSearch() {
        val driver = AppDriver().start().tap("同意").tap("我知道了")
        assertTrue(driver.waitUntil(30000) { driver.find("日语精品课") != null })

        driver.tap("日语精品课")
        assertTrue(driver.activity is CourseListActivity)
        assertEquals("日语", driver.text("tv_title"))
        driver.back()

        driver.tap("¥99.00")
        assertTrue(driver.screen(), driver.activity is CourseIntroduceActivity)
        driver.back()

        // 更多 opens the popup of all languages
        driver.tap("更多").tap("法语")
        assertTrue(driver.screen(), driver.activity is CourseListActivity)
        assertEquals("法语", driver.text("tv_title"))
        driver.back()

        driver.tap("search_ly")
        assertTrue(driver.activity is SearchCourseActivity)
    }
}
