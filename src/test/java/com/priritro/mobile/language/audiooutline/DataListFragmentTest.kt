/*
 * Opens the audio tab and waits until the DataListFragment's grid holds four items. It then checks
 * the two-column grid, the header's level and explain texts, and the three course titles in order.
 * Tapping one course card must open the course page with that course's id in its intent.
 */
package com.priritro.mobile.language.audiooutline

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
import com.priritro.mobile.language.audio.activity.AudioIntroduceActivity
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class DataListFragmentTest {

    @Test
    fun audioHomePageShowsTheCourseGridAndACardOpensTheCoursePage() {
        val (driver, home) = AudioTestKit.openAudioTab()
        // Four items are the header plus the three courses whose titles are checked below.
        assertTrue(driver.screen(), driver.waitUntil { home.childFragmentManager.fragments.filterIsInstance<DataListFragment>().firstOrNull()?.view?.findViewById<RecyclerView>(R.id.rcv)?.adapter?.itemCount == 4 })
        val grid = home.childFragmentManager.fragments.filterIsInstance<DataListFragment>().first().view!!.findViewById<RecyclerView>(R.id.rcv)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals("精选听力", driver.text("tv_leval"))
        assertEquals("每天听一点", driver.text("bt_explain"))
        assertEquals(listOf("日语每日听力", "韩语旅行会话", "英语新闻听力"), AudioTestKit.texts(grid, R.id.title))

        driver.tap("韩语旅行会话")
        assertTrue(driver.activity is AudioIntroduceActivity)
        // The card's course id reaches the course page as the courseId extra; 502 is the course
        // the play tests also use.
        assertEquals("502", driver.activity!!.intent.getStringExtra("courseId"))
    }
}
