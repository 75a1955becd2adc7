/*
 * Checks the Mine tab's collection list against the test backend. Two courses are collected from
 * their course pages. The list is then checked for order, opening a row, deleting one row by long
 * press and deleting the rest through edit mode. Finally it is reopened to show the server's empty
 * state. The helpers read rows by child index of the laid-out list, so they only see rows already
 * on screen.
 */
package com.priritro.mobile.language.personal.activity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.course.activity.CourseIntroduceActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MyCollectionActivityTest {

    private fun rcv(driver: AppDriver) = driver.activity!!.findViewById<RecyclerView>(R.id.rcv)

    /**
     * getChildAt returns null for a row that is not laid out, and the call then throws, so callers
     * first wait for enough children.
     */
    private fun title(driver: AppDriver, row: Int) =
        rcv(driver).getChildAt(row).findViewById<TextView>(R.id.text_title).text.toString()

    @Test
    fun collectedCoursesAreListedOpenedAndDeleted() {
        val driver = MineSteps.logInFromMine("ll_collect")
        // Course 201 is collected after 101, so with the newest first, 201's course sits at row 0
        // and 101's at row 1.
        for (courseId in listOf("101", "201")) {
            CourseIntroduceActivity.start(driver.app, courseId)
            driver.settle().tap("iv_more")
            // The selected state of iv_more is read as the collected mark.
            assertTrue(driver.screen(), driver.waitUntil { driver.find("iv_more")!!.isSelected })
            driver.back()
        }

        driver.tap("ll_collect")
        assertTrue(driver.screen(), driver.waitUntil { rcv(driver).childCount >= 2 })
        assertEquals("韩语发音基础", title(driver, 0)) // newest first
        assertEquals("日语五十音入门", title(driver, 1))

        // a row opens its course page
        rcv(driver).getChildAt(1).performClick()
        driver.settle()
        assertEquals("101", (driver.activity as CourseIntroduceActivity).intent.getStringExtra("courseId"))
        driver.back()
        assertTrue(driver.activity is MyCollectionActivity)

        // a long press deletes that one collection
        rcv(driver).getChildAt(0).performLongClick()
        driver.settle().tap("确定")
        assertTrue(driver.screen(), driver.waitUntil { title(driver, 0) == "日语五十音入门" })

        // edit, select all, delete
        driver.tap("fl_btn")
        assertEquals(View.VISIBLE, driver.activity!!.findViewById<View>(R.id.ll_to_delete).visibility)
        driver.tap("tv_all_select")
        assertEquals("取消全选", driver.text("tv_all_select"))
        assertTrue(driver.find("tv_delete")!!.isEnabled)
        driver.tap("tv_delete").tap("确定")
        assertTrue(driver.screen(), driver.waitUntil { rcv(driver).adapter!!.itemCount == 0 })
        assertEquals(View.GONE, driver.activity!!.findViewById<View>(R.id.ll_to_delete).visibility)

        // the server holds none of them any more
        driver.back().tap("ll_collect")
        assertTrue(driver.screen(), driver.waitUntil { driver.find("暂无收藏") != null })
    }
}
