/*
 * Covers shared screen behaviour: the loading view giving way to the error view when the network
 * fails, a reload from the error view, and back presses that pop a fragment before they close the
 * screen. The failure comes from pointing the HTTPS proxy at a local socket that is open but never
 * answers and then closing that socket; the proxy setting is restored in finally.
 */
package com.priritro.mobile.language.base

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.priritro.mobile.language.course.activity.AlreadyBoughtCourseActivity
import com.priritro.mobile.language.course.activity.CourseListActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class BaseActivityTest {


    @Test
    fun loadingTurnsIntoTheErrorViewAndReloadShowsTheEmptyResult() {
        val driver = AppDriver()
        TestUser.logIn(driver)
        val proxyPort = System.getProperty("https.proxyPort")
        // a network that takes the connection and never answers, then drops it
        val silent = ServerSocket(0)
        System.setProperty("https.proxyPort", silent.localPort.toString())
        try {
            AlreadyBoughtCourseActivity.start(driver.app)
            // After 300 ms the request is still pending, so only the loading view may show.
            driver.wait(300)
            assertNotNull(driver.find("page_loading_lay"))
            assertNull(driver.find("load_error"))
            // Closing the socket drops the pending connection, which the screen must report as an
            // error.
            silent.close()
            // A longer wait of 20000 ms is given explicitly, for the dropped connection to surface
            // as the error view.
            assertTrue(driver.waitUntil(20000) { driver.find("load_error") != null })
            assertNull(driver.find("page_loading_lay"))
            assertEquals("网络连接不可用", ShadowToast.getTextOfLatestToast())
        } finally {
            // Closed again in case an assertion failed before the first close; closing an already
            // closed ServerSocket has no effect.
            silent.close()
            System.setProperty("https.proxyPort", proxyPort)
        }
        // the reload tap asks the screen again; the demo user has bought nothing
        driver.tap("load_error")
        // The empty-result text must replace the error view.
        assertTrue(driver.waitUntil { driver.find("还没有选购课程") != null })
        assertNull(driver.find("load_error"))
    }

    @Test
    fun backPopsAFragmentFirstThenClosesTheScreen() {
        val driver = AppDriver()
        CourseListActivity.start(driver.app, "4", "俄语")
        driver.settle()
        val screen = driver.activity as AppCompatActivity
        // A fragment on the back stack gives the first back press something to pop.
        screen.supportFragmentManager.beginTransaction().add(Fragment(), "shown").addToBackStack(null).commit()
        driver.settle()
        driver.back()
        assertNull(screen.supportFragmentManager.findFragmentByTag("shown"))
        // The first press only pops the fragment; the same screen is still running.
        assertTrue(driver.activity === screen && !screen.isFinishing)
        driver.back()
        assertTrue(screen.isFinishing || screen.isDestroyed)
    }
}
