/*
 * Checks the full-screen picture viewer that PopUpWindowUtil.lookBigPic opens over an activity in
 * three cases: a plain picture, a long one loaded over the network, and a long one whose fetch
 * fails. Each opening must show a zoomable PhotoView, and the test also checks whether a close
 * view is added. A tap on the picture must remove the viewer.
 */
package com.priritro.mobile.language.utils

import android.graphics.drawable.GradientDrawable
import android.view.View
import com.blankj.utilcode.util.SPUtils
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.senab.photoview.PhotoView

@RunWith(AppTestRunner::class)
class PopUpWindowUtilTest {

    @Test
    fun bigPictureShowsZoomableAndClosesOnTapLongPicturesToo() {
        // With the agreement already accepted, start goes straight to the index screen, which the
        // test then waits for.
        SPUtils.getInstance().put("agreeToTheAgreement", true)
        val driver = AppDriver().start()
        assertTrue(driver.waitUntil { driver.activity is IndexActivity })
        val activity = driver.activity!!
        val url = "http://203.0.113.10:8080/files/img/cover.png"

        // With no drawable and the last flag false, the viewer has no close view and one tap on
        // the picture closes it.
        PopUpWindowUtil.lookBigPic(activity, url, activity.window.decorView, null, false)
        driver.settle()
        assertTrue(driver.find("look_bigpic") is PhotoView)
        assertNull(driver.find("close_view"))
        driver.tap("look_bigpic")
        assertNull(driver.find("look_bigpic"))

        // a picture far taller than wide is fetched whole over http
        val tall = GradientDrawable().apply { setSize(10, 100) }
        // A 10 × 100 drawable with the flag true adds a close view; the test then waits for the
        // picture to be filled and the progress dialog to go.
        PopUpWindowUtil.lookBigPic(activity, url, activity.window.decorView, tall, true)
        driver.settle()
        assertNotNull(driver.find("close_view"))
        val photo = driver.find("look_bigpic") as PhotoView
        assertTrue(driver.waitUntil { photo.drawable != null && driver.find("dialog") == null })
        driver.tap("look_bigpic")
        assertNull(driver.find("look_bigpic"))

        // a long picture that cannot be fetched leaves the viewer open, its progress bar gone
        PopUpWindowUtil.lookBigPic(activity, "http://203.0.113.10:8080/files/img/gone.png", activity.window.decorView, tall, true)
        driver.settle()
        // The progress dialog must still go away when the fetch fails, while the viewer stays up.
        assertTrue(driver.screen(), driver.waitUntil { driver.find("dialog") == null })
        assertTrue(driver.find("look_bigpic") is PhotoView)
    }
}
