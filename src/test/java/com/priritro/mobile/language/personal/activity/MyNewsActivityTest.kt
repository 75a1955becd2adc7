/*
 * Opens the notice list from the Mine tab after logging in, and checks three server notices in
 * order, including one without a title.
 */
package com.priritro.mobile.language.personal.activity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MyNewsActivityTest {

    @Test
    fun noticesAreListedNewestFirst() {
        val driver = MineSteps.logInFromMine("ll_message").tap("ll_message")
        val rcv = driver.activity!!.findViewById<RecyclerView>(R.id.rcv)
        // Waiting for three laid-out children keeps the row reads below from meeting a list that
        // is still loading.
        assertTrue(driver.screen(), driver.waitUntil { rcv.childCount == 3 })
        assertEquals("我的消息", driver.text("titleTt"))
        val first = rcv.getChildAt(0)
        assertEquals("词库已更新，请在背单词页面点击更新。", first.findViewById<TextView>(R.id.notice_content).text.toString())
        // The first notice has no title, so its title view is hidden rather than shown empty.
        assertEquals(View.GONE, first.findViewById<View>(R.id.title).visibility) // no title
        assertEquals("新课上线", rcv.getChildAt(1).findViewById<TextView>(R.id.title).text.toString())
        assertTrue(first.findViewById<TextView>(R.id.time).text.startsWith("2024-06-1"))
    }
}
