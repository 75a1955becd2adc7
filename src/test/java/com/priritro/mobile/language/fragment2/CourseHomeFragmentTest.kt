/*
 * Drives the course home screen against the seeded TestBackend index. Each test starts the app
 * fresh, taps through the two first-run dialogs (同意, then 我知道了), and waits up to 30 s for the
 * server's data to appear. The first test follows links from the home screen into the course list,
 * a course's introduction, the language popup and search. It goes back after each step, so the
 * next tap lands on the home screen again. The second test checks where each banner leads, and
 * that the floating category panel appears only while the course list is scrolled.
 */
package com.priritro.mobile.language.fragment2

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.priritro.mobile.language.course.activity.CourseIntroduceActivity
import com.priritro.mobile.language.course.activity.CourseListActivity
import com.priritro.mobile.language.course.activity.SearchCourseActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
        // The section title appears only after the index reply has arrived, so this wait covers
        // the first network round trip; tapping earlier would find nothing.
        assertTrue(driver.waitUntil(30000) { driver.find("日语精品课") != null })

        driver.tap("日语精品课")
        assertTrue(driver.activity is CourseListActivity)
        assertEquals("日语", driver.text("tv_title"))
        driver.back()

        // The course is found by its price text, so this step needs the seeded course priced
        // ¥99.00 to be on screen at this height.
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

    // a short screen, so the course list can scroll
    @Config(qualifiers = "h600dp")
    @Test
    fun bannersOpenWhatTheyNameAndTheCategoryBarFloatsOnScroll() {
        val driver = AppDriver().start().tap("同意").tap("我知道了")
        // A count of 2 means the banner list has come back from the server; tapping before that
        // would hit an empty pager.
        assertTrue(driver.waitUntil(30000) { (driver.find("viewpager") as? ViewPager)?.adapter?.count == 2 })
        // the banner pages hold only pictures: tap page i's picture
        val tapBanner = { i: Int -> ((driver.find("viewpager") as ViewGroup).getChildAt(i) as ViewGroup).getChildAt(0).performClick(); driver.settle() }

        tapBanner(0) // activityIden 1, video course 101
        assertTrue(driver.screen(), driver.activity is CourseIntroduceActivity)
        assertTrue(driver.screen(), driver.waitUntil { driver.text("tv_title") == "日语五十音入门" })
        driver.back()
        tapBanner(1) // activityIden 0, the course list of language 2
        assertTrue(driver.screen(), driver.activity is CourseListActivity)
        assertTrue(driver.screen(), driver.waitUntil { driver.find("韩语发音基础") != null })
        driver.back()

        // categoryPanel is absent at rest. Scrolling 300 px down adds it, and scrolling the same
        // 300 px back removes it. Each check comes after settle, so layout has run first.
        val list = driver.find("course_list") as RecyclerView
        assertNull(driver.find("categoryPanel"))
        list.scrollBy(0, 300)
        driver.settle()
        assertNotNull(driver.screen(), driver.find("categoryPanel"))
        list.scrollBy(0, -300)
        driver.settle()
        assertNull(driver.find("categoryPanel"))
    }
}
