package com.priritro.mobile.language.fragment2

import androidx.viewpager.widget.ViewPager
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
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
        assertEquals(listOf("首页", "日语", "韩语", "英语"), (0 until 4).map { vp.adapter!!.getPageTitle(it).toString() })
        assertEquals(0, vp.currentItem)

        val windows = driver.windows().size
        driver.tap("iv_all")
        assertEquals(windows + 1, driver.windows().size)
        driver.tap("韩语")
        assertEquals(windows, driver.windows().size)
        assertEquals(2, vp.currentItem)
    }
}
