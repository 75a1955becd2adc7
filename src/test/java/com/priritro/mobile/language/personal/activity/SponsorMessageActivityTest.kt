/*
 * Checks the leave-message composer. Submit stays disabled and silent for empty text, and a
 * counter counts down from 300. A confirmed post shows a toast, closes the screen and posts one
 * NewReplyEvent on the default EventBus, which this class receives through its own subscriber.
 */
package com.priritro.mobile.language.personal.activity

import com.priritro.mobile.language.base.event.NewReplyEvent
import com.priritro.mobile.language.device.AppTestRunner
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class SponsorMessageActivityTest {

    /**
     * Only events posted while the test is registered, inside the try block, are counted.
     */
    private var events = 0

    @Subscribe
    fun onNewReply(event: NewReplyEvent) {
        events++
    }

    @Test
    fun postingALeaveMessageCountsCharactersConfirmsAndCloses() {
        val driver = MineSteps.logInFromMine("ll_leave_message")
        SponsorMessageActivity.start(driver.app)
        driver.settle()
        assertEquals("发起留言", driver.text("tv_title_title"))
        assertFalse(driver.find("tv_submit")!!.isEnabled)
        driver.tap("tv_submit")
        assertNull("an empty message is not submitted", ShadowToast.getLatestToast())

        driver.type("edt_input", "请问第二课什么时候更新？")
        // The message has 12 characters, so 300 − 12 = 288 remain.
        assertEquals("288/300", driver.text("tv_input_length"))
        assertTrue(driver.find("tv_submit")!!.isEnabled)

        EventBus.getDefault().register(this)
        try {
            driver.tap("tv_submit").tap("确定")
            assertTrue(driver.screen(), driver.waitUntil { driver.activity !is SponsorMessageActivity })
        } finally {
            // Unregistering in finally keeps the test instance off the default bus even when the
            // wait fails.
            EventBus.getDefault().unregister(this)
        }
        assertEquals("留言成功!", ShadowToast.getTextOfLatestToast())
        assertEquals(1, events)
    }
}
