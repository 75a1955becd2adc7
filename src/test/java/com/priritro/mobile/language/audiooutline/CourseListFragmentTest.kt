package com.priritro.mobile.language.audiooutline

import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class CourseListFragmentTest {

    @Test
    fun languagePageListsItsAudioCoursesAndALanguageWithoutAnySaysNoCourses() {
        val (driver, home) = AudioTestKit.openAudioTab()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("日语") != null })
        driver.tap("日语")
        val page = { home.childFragmentManager.fragments.filterIsInstance<CourseListFragment>().first { it.arguments?.getString("languageId") == "1" } }
        val list = { page().view?.findViewById<RecyclerView>(R.id.rcv) }
        assertTrue(driver.screen(), driver.waitUntil { list()?.adapter?.itemCount == 2 })
        // only the audio course of Japanese, not its video course
        assertEquals(listOf("日语每日听力"), AudioTestKit.texts(list()!!, R.id.title))

        // language 4 has no courses at all
        val empty = CourseListFragment.newInstance("4", "法语")
        empty.userVisibleHint = true
        home.parentFragmentManager.beginTransaction().add(R.id.content, empty).commitNow()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("暂无课程") != null })
        assertEquals(null, empty.view!!.findViewById<RecyclerView>(R.id.rcv).adapter)
    }
}
