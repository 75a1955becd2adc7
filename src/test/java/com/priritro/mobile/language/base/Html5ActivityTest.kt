/*
 * Checks that tapping a policy link on the first screen opens Html5Activity with a title and a
 * loaded address, that a page script's alert appears in an app dialog and is released, and that
 * Back first steps back through the web history and only then leaves the page. pressBackKey sends
 * the key pair straight to the activity instead of going through AppDriver.back, so it is the
 * activity's own key handling that gets exercised.
 */
package com.priritro.mobile.language.base

import android.app.Activity
import android.os.SystemClock
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.TextView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.welcome.activity.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class Html5ActivityTest {


    // the hardware Back key, which Html5Activity reads in onKeyDown
    private fun pressBackKey(driver: AppDriver, activity: Activity) {
        // Both events carry one timestamp, so together they read as a single short press.
        val now = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        // Without settle the finished page would stay on the driver's stack, and driver.activity
        // would still return it.
        driver.settle()
    }

    @Test
    fun agreementLinkOpensThePageWithItsTitleAndBackWalksTheHistoryFirst() {
        val driver = AppDriver().start()
        // The link text lies inside a longer styled sentence, so tap fires the ClickableSpan that
        // covers that text rather than clicking the whole TextView.
        driver.tap("《隐私政策》")
        val page = driver.activity!!
        assertTrue(page is Html5Activity)
        assertEquals("《隐私政策》", page.findViewById<TextView>(R.id.titleTt).text.toString())
        // The WebView is taken as the first child of web_layout; the cast fails the test if
        // anything else sits there first.
        val web = page.findViewById<ViewGroup>(R.id.web_layout).getChildAt(0) as WebView
        assertEquals("http://www.company.example/UploadSoft/privacyProtocol.html", shadowOf(web).lastLoadedUrl)

        // a script's alert shows in the app's dialog, and the script is let go on
        var answered = false
        // The JsResult's receiver runs only once the app confirms or cancels the alert, so
        // answered shows that the script was let go on.
        assertTrue(shadowOf(web).webChromeClient!!.onJsAlert(web, "http://www.company.example/", "已保存", JsResult { answered = true }))
        driver.settle()
        assertTrue(driver.screen(), answered && driver.find("已保存") != null)
        driver.tap("确定")

        // the reader follows a link inside the page
        shadowOf(web).pushEntryToHistory("http://www.company.example/UploadSoft/privacyProtocol.html")
        shadowOf(web).pushEntryToHistory("http://www.company.example/UploadSoft/more.html")
        pressBackKey(driver, page)
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(driver.activity === page && !page.isFinishing)
        // With one history entry left, this Back is expected to finish the page and return to
        // WelcomeActivity.
        pressBackKey(driver, page)
        assertTrue(driver.activity is WelcomeActivity)

        driver.tap("《用户使用协议》")
        // The tapped link text differs from the expected title here, so the title does not simply
        // copy the link's text.
        assertEquals("《用户服务协议》", driver.activity!!.findViewById<TextView>(R.id.titleTt).text.toString())
    }
}
