/*
 * Posts a leave message from the list screen and checks three things: the list, reloaded by the
 * event the post sends, shows the message on top; the row shows its reply count; and tapping the
 * row opens its detail.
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

@RunWith(AppTestRunner::class)
class MyLeaveMessageActivityTest {

    /**
     * Returns null while row 0 or its view is missing, so it can be polled inside waitUntil until
     * the reload lands.
     */
    private fun rowText(driver: AppDriver, id: Int) =
        driver.activity!!.findViewById<RecyclerView>(R.id.rcv).getChildAt(0)?.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun newLeaveMessageShowsOnTopAndOpensItsDetail() {
        // logInFromMine ends back on the Mine tab, so the row is tapped again to open the list.
        val driver = MineSteps.logInFromMine("ll_leave_message").tap("ll_leave_message")
        assertEquals("我的留言", driver.text("titleTt"))

        driver.tap("发起留言")
        assertTrue(driver.activity is SponsorMessageActivity)
        driver.type("edt_input", "列表里的新留言").tap("tv_submit").tap("确定")
        // the posted NewReplyEvent reloads page 1
        assertTrue(driver.screen(), driver.waitUntil {
            driver.activity is MyLeaveMessageActivity && rowText(driver, R.id.content) == "列表里的新留言"
        })
        assertEquals("查看全部1条回复", rowText(driver, R.id.reply_count))

        driver.activity!!.findViewById<RecyclerView>(R.id.rcv).getChildAt(0).performClick()
        driver.settle()
        assertTrue(driver.activity is LeaveMessageDetailActivity)
        assertEquals("列表里的新留言", driver.text("tv_content"))
    }
}
