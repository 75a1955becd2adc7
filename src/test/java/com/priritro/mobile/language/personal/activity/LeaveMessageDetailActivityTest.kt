/*
 * Logs in from the mine tab, posts a message, then opens it from the message list and checks the
 * detail screen. It checks the title, the content, and the server's automatic system reply, whose
 * picture opens large. A user reply is added after it and is still there after leaving and
 * reopening the screen.
 */
package com.priritro.mobile.language.personal.activity

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.co.senab.photoview.PhotoView

@RunWith(AppTestRunner::class)
class LeaveMessageDetailActivityTest {

    /**
     * The list is looked up on the current activity every time, so after back and reopen it reads
     * the new screen's list.
     */
    private fun rcv(driver: AppDriver) = driver.activity!!.findViewById<RecyclerView>(R.id.rcv)

    /**
     * at indexes the RecyclerView's laid-out children, which holds here because there are at most
     * three rows.
     */
    private fun row(driver: AppDriver, at: Int, id: Int) =
        rcv(driver).getChildAt(at).findViewById<TextView>(id).text.toString()

    @Test
    fun theSystemReplysPictureOpensBigAndReplyingToItAppendsTheUsersReply() {
        val driver = MineSteps.logInFromMine("ll_leave_message")
        SponsorMessageActivity.start(driver.app)
        driver.settle().type("edt_input", "详情页的留言").tap("tv_submit").tap("确定")
        assertTrue(driver.waitUntil { driver.activity !is SponsorMessageActivity })
        driver.tap("ll_leave_message")
        // The list is filled from the server; clicking before any row exists would fail on a null
        // child.
        assertTrue(driver.waitUntil { (rcv(driver).adapter?.itemCount ?: 0) > 0 })
        rcv(driver).getChildAt(0).performClick()
        driver.settle()

        // header, then the stand-in's automatic system reply
        assertEquals("留言详情", driver.text("titleView"))
        assertEquals("详情页的留言", driver.text("tv_content"))
        // Two children means the system reply has arrived below the first row.
        assertTrue(driver.screen(), driver.waitUntil { rcv(driver).childCount == 2 })
        assertEquals("系统回复", row(driver, 1, R.id.tv_reply_type))
        // its picture opens big on a tap, and a tap closes it
        driver.tap("iv_reply_image")
        assertTrue(driver.screen(), driver.find("look_bigpic") is PhotoView)
        // Tapping the large picture closes it before the list is used again.
        driver.tap("look_bigpic")

        rcv(driver).getChildAt(1).performClick()
        driver.settle().type("et", "谢谢，已收到").tap("发送")
        assertTrue(driver.screen(), driver.waitUntil { rcv(driver).childCount == 3 })
        assertEquals("用户回复", row(driver, 2, R.id.tv_reply_type))
        assertEquals("谢谢，已收到", row(driver, 2, R.id.tv_reply_content))

        // the server kept it: reopening lists both replies
        driver.back()
        rcv(driver).getChildAt(0).performClick()
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { rcv(driver).childCount == 3 })
    }
}
