/*
 * Tests the per-language course pages inside the audio tab. list() finds the CourseListFragment
 * among the tab's child fragments by its languageId argument and returns its RecyclerView, or null
 * while that page does not exist or has no view, so waits can poll it. One test checks the
 * Japanese list and a language with no courses. The other makes the first request of a page fail
 * by pointing the HTTPS proxy at a closed port, then checks reload, loading the next page on
 * scroll, and that a page made anew starts again from page one.
 */
package com.priritro.mobile.language.audiooutline

import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.fragment2.HomeFragment
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class CourseListFragmentTest {

    private fun list(home: HomeFragment, languageId: String) = home.childFragmentManager.fragments.filterIsInstance<CourseListFragment>()
        .firstOrNull { it.arguments?.getString("languageId") == languageId }?.view?.findViewById<RecyclerView>(R.id.rcv)

    @Test
    fun languagePageListsItsAudioCoursesAndALanguageWithoutAnySaysNoCourses() {
        val (driver, home) = AudioTestKit.openAudioTab()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("日语") != null })
        driver.tap("日语")
        // Two items are the header and the single audio course whose title the next line checks.
        assertTrue(driver.screen(), driver.waitUntil { list(home, "1")?.adapter?.itemCount == 2 })
        // only the audio course of Japanese, not its video course
        assertEquals(listOf("日语每日听力"), AudioTestKit.texts(list(home, "1")!!, R.id.title))

        // language 4 has no courses at all
        val empty = CourseListFragment.newInstance("4", "法语")
        // Marked visible before it is added, as a page in front would be.
        empty.userVisibleHint = true
        home.parentFragmentManager.beginTransaction().add(R.id.content, empty).commitNow()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("暂无课程") != null })
        // With no courses, no adapter is attached at all.
        assertEquals(null, empty.view!!.findViewById<RecyclerView>(R.id.rcv).adapter)
    }

    @Test
    fun aFailedFirstLoadOffersReloadOfPageOneAndScrollingToTheEndLoadsPageTwo() {
        val (driver, home) = AudioTestKit.openAudioTab()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("英语") != null })
        // Saved so that finally can put the proxy back for the reload and for later tests.
        val proxyPort = System.getProperty("https.proxyPort")
        // the network refuses the page's first request: the proxy is a closed port
        System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        try {
            driver.tap("英语")
            assertTrue(driver.screen(), driver.waitUntil { driver.find("load_error") != null })
        } finally {
            // Restored before the reload tap, so the retry goes through the usual proxy.
            System.setProperty("https.proxyPort", proxyPort)
        }
        driver.tap("load_error")
        // English has 11 audio courses: a full page of 10 under the header
        assertTrue(driver.screen(), driver.waitUntil { list(home, "3")?.adapter?.itemCount == 11 && list(home, "3")!!.childCount > 0 })
        // Scrolling far past the end loads page two; its one extra course makes 12 items.
        list(home, "3")!!.scrollBy(0, 100000)
        assertTrue(driver.screen(), driver.waitUntil { list(home, "3")?.adapter?.itemCount == 12 })

        // the page is let go far away and made again: it starts from the first page
        driver.tap("首页")
        // Going to the home tab must drop the page's fragment, so list() returns null before the
        // page is reopened.
        assertTrue(driver.screen(), driver.waitUntil { list(home, "3") == null })
        driver.tap("英语")
        // At least 11, so the page made again must hold a full first page from the start.
        assertTrue(driver.screen(), driver.waitUntil { list(home, "3")?.adapter?.itemCount ?: 0 >= 11 })
    }
}
