/*
 * Drives the app's main tabbed screen on the test device. startApp() stores the agreement flag
 * before launch so the app lands on IndexActivity, and shown() returns the one visible fragment so
 * each assertion checks which tab is in front. The tests tap the tab views, send new intents and
 * back presses, or raise the test backend's latest version before launch. The update test
 * registers an EventBus listener and resets both the listener and the server version in finally,
 * so later tests see the usual version.
 */
package com.priritro.mobile.language

import android.content.Intent
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.CacheDoubleStaticUtils
import com.blankj.utilcode.util.SPUtils
import backend.TestBackend
import com.priritro.mobile.language.base.event.HasUpdateEvent
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.fragment2.CourseHomeFragment
import com.priritro.mobile.language.fragment2.HomeFragment
import com.priritro.mobile.language.fragment2.MineFragment
import com.priritro.mobile.language.fragment2.VocabularyFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class IndexActivityTest {

    // a returning user: the welcome screen goes straight to the main screen
    private fun startApp(): AppDriver {
        // Stored before start() so the launch takes the returning-user path the comment above
        // describes; AudioTestKit.openAudioTab taps through the first-launch dialogs instead.
        SPUtils.getInstance().put("agreeToTheAgreement", true)
        val driver = AppDriver().start()
        assertTrue(driver.waitUntil { driver.activity is IndexActivity })
        driver.wait(1200) // the welcome screen closes a second later
        return driver
    }

    /**
     * singleOrNull gives null when no fragment or more than one is visible, so an is-check on the
     * result fails instead of picking a wrong tab.
     */
    private fun shown(driver: AppDriver): Fragment? =
        (driver.activity as IndexActivity).supportFragmentManager.fragments.singleOrNull { it.isVisible }

    @Test
    fun eachTabShowsItsFragmentAndANewIntentPicksTheTab() {
        val driver = startApp()
        assertTrue(shown(driver) is CourseHomeFragment)
        // The tab icon's selected state is checked as well as the fragment, so a tab that swaps
        // content without moving its highlight fails.
        assertTrue(driver.find("iv_course")!!.isSelected)
        driver.tap("ll_audio")
        assertTrue(shown(driver) is HomeFragment)
        assertTrue(driver.find("iv_audio")!!.isSelected && !driver.find("iv_course")!!.isSelected)
        driver.tap("ll_vocabulary")
        assertTrue(shown(driver) is VocabularyFragment)
        driver.tap("ll_personal_center")
        assertTrue(shown(driver) is MineFragment)
        driver.tap("ll_course")
        assertTrue(shown(driver) is CourseHomeFragment)

        // as the login screen sends the user back to the personal tab
        driver.launch(Intent(driver.app, IndexActivity::class.java).putExtra("select_fragment", 4))
        assertTrue(shown(driver) is MineFragment)
        assertTrue(driver.find("tv_personal_center")!!.isSelected)
        driver.launch(Intent(driver.app, IndexActivity::class.java).putExtra("select_fragment", 2))
        assertTrue(shown(driver) is HomeFragment)
    }

    @Test
    fun backOnceWarnsAndTwiceExits() {
        val driver = startApp()
        val index = driver.activity!!
        driver.back()
        // The first press only shows the warning toast; the same activity instance must still be
        // running and not finishing.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertTrue(driver.activity === index && !index.isFinishing)
        driver.back()
        // Either state is accepted, so the check holds whether or not the finish has completed
        // when it runs.
        assertTrue(index.isFinishing || index.isDestroyed)
        assertNull(driver.activity)
    }

    /**
     * Records whether a HasUpdateEvent was posted, so the test can check the update went over
     * EventBus as well as onto the screen.
     */
    class UpdateListener {
        var heard = false

        @Subscribe
        fun onUpdate(event: HasUpdateEvent) {
            heard = true
        }
    }

    @Test
    fun aNewerVersionOnTheServerIsAnnounced() {
        val listener = UpdateListener()
        // Registered before the app starts, so an event posted during launch is not missed.
        EventBus.getDefault().register(listener)
        // The server now reports version 2 with a note text and a download link, which the app is
        // expected to announce.
        TestBackend.server.setLatestVersion(2, "修复了若干问题", "http://203.0.113.10:8080/files/app/language-standin.apk", 0)
        try {
            val driver = startApp()
            assertTrue(driver.waitUntil { driver.find("修复了若干问题") != null })
            // The pending update must also be cached under isUpdate as the string "1".
            assertEquals("1", CacheDoubleStaticUtils.getString("isUpdate"))
            assertTrue(listener.heard)
            assertNotNull(driver.find("立即更新"))
            // The dismiss button must close the dialog, so its note text is no longer found.
            driver.tap("下次再说")
            assertNull(driver.find("修复了若干问题"))
        } finally {
            // Done in finally, so a failed assertion neither leaves the listener registered nor
            // leaves the server announcing an update to later tests.
            EventBus.getDefault().unregister(listener)
            TestBackend.server.setLatestVersion(1, "当前版本", "http://203.0.113.10:8080/files/app/language-standin.apk", 0)
        }
    }
}
