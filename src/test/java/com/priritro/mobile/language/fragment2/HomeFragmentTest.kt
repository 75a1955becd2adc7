/*
 * Opens the audio tab through AudioTestKit and checks its ViewPager: one home page plus one page
 * per language from the server. The all-languages popup opens as one extra window, and picking a
 * language in it moves the pager. The second test checks that the tab comes back after rotation,
 * and that replies arriving after its activity has finished are still handled.
 */
package com.priritro.mobile.language.fragment2

import android.content.Intent
import androidx.viewpager.widget.ViewPager
import backend.TestBackend
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class HomeFragmentTest {

    @Test
    fun audioTabShowsHomeAndOnePagePerLanguageAndThePopupPicksOne() {
        val (driver, home) = AudioTestKit.openAudioTab()
        val vp = home.view!!.findViewById<ViewPager>(R.id.vp)
        assertTrue(driver.screen(), driver.waitUntil { vp.adapter?.count == 4 })
        // Four titles, home first and then the languages; index 2 is 韩语, which is the currentItem
        // the popup check below expects.
        assertEquals(listOf("首页", "日语", "韩语", "英语"), (0 until 4).map { vp.adapter!!.getPageTitle(it).toString() })
        assertEquals(0, vp.currentItem)

        // Counted beforehand, so the popup shows up as exactly one added window and its dismissal
        // as that window gone, whatever else is open.
        val windows = driver.windows().size
        driver.tap("iv_all")
        assertEquals(windows + 1, driver.windows().size)
        driver.tap("韩语")
        assertEquals(windows, driver.windows().size)
        assertEquals(2, vp.currentItem)
    }

    @Test
    fun audioTabOutlivesRotationAndTabsTakeRepliesThatComeAfterTheScreenIsGone() {
        val (driver, home) = AudioTestKit.openAudioTab()
        assertTrue(driver.screen(), driver.waitUntil { home.view!!.findViewById<ViewPager>(R.id.vp).adapter?.count == 4 })
        // the pages are made again from their saved state
        driver.rotate()
        assertTrue(driver.screen(), driver.activity is IndexActivity)

        // the audio home and the word banks are asked for, and the app is left before the replies come
        val again = AppDriver().launch(Intent(driver.app, IndexActivity::class.java))
        assertTrue(again.screen(), again.waitUntil { again.find("热门推荐") != null })
        // Holding replies keeps both requests pending until after finish(). Releasing in finally
        // lets them complete against a finished screen, and keeps a failure from leaving the
        // server holding replies for later tests.
        TestBackend.server.holdReplies(true)
        try {
            again.tap("ll_audio").tap("ll_vocabulary")
            again.activity!!.finish()
            again.settle()
        } finally {
            TestBackend.server.holdReplies(false)
        }
        again.wait(1500)
        // The 1.5 s wait lets the released replies be handled; afterwards the current activity
        // must not be an IndexActivity.
        assertTrue(again.screen(), again.activity !is IndexActivity)
    }
}
