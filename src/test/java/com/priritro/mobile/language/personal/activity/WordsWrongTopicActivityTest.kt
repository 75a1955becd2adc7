package com.priritro.mobile.language.personal.activity

import android.os.SystemClock
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.vocabulary.StoredWords
import com.priritro.mobile.language.vocabulary.activity.ChallengeDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class WordsWrongTopicActivityTest {

    @Test
    fun wrongWordsOfASubmittedChallengeAreListedAndRemoved() {
        val driver = MineSteps.logInFromMine("ll_study_plan")
        StoredWords.store("3")
        // level 3 of the English bank: two words, neither has its right answer first
        ChallengeDetailActivity.launch(driver.app, "3", 3, 30, 250)
        driver.settle()
        // Answer 1 is wrong for both words, so both become wrong words.
        repeat(2) { driver.tap("ll_answer1").tap("tv_next") }
        assertNotNull(driver.find("tv_challenge_again"))
        driver.tap("iv_exit").wait(500)

        // Mine's study-plan row
        driver.tap("ll_study_plan")
        assertTrue(driver.screen(), driver.waitUntil { driver.find("雄心勃勃的") != null })
        assertNotNull(driver.find("可持续的"))
        val rcv = driver.find("rcv") as RecyclerView
        // Earlier tests may have left wrong words for this user, so at least two are required, not
        // exactly two.
        val total = rcv.adapter!!.itemCount
        assertTrue(total >= 2)
        assertEquals("所有错题总数：$total", driver.text("tv_rows_all"))

        driver.tap("移除")
        assertTrue(driver.waitUntil { driver.text("tv_rows_all") == "所有错题总数：${total - 1}" })
        assertEquals(total - 1, rcv.adapter!!.itemCount)
    }

    /**
     * The number after the full-width colon of the total label. Null until the label holds a
     * number.
     */
    private fun total(driver: AppDriver) = driver.text("tv_rows_all")?.substringAfter("：")?.toIntOrNull()

    // a finger drawn leftwards across the list's first row (the screen's left edge would swipe the page back)
    private fun swipeFirstRow(driver: AppDriver, rcv: RecyclerView) {
        driver.wait(100)
        val row = rcv.getChildAt(0)
        // Window coordinates, to match the decorView the events are dispatched to.
        val at = IntArray(2).also { row.getLocationInWindow(it) }
        val y = at[1] + row.height / 2f
        val t = SystemClock.uptimeMillis()
        for (i in 0..9) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 9) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            // x goes from 95% to 5% of the row width (i = 0 gives 0.95, i = 9 gives 0.05), 20 ms
            // apart, so 180 ms in all.
            val event = MotionEvent.obtain(t, t + 20L * i, action, at[0] + row.width * (0.95f - 0.1f * i), y, 0)
            driver.activity!!.window.decorView.dispatchTouchEvent(event)
            // Returns the event to the pool once it has been dispatched.
            event.recycle()
        }
        driver.wait(600)
    }

    @Test
    fun wrongWordsOfRoundsPlayedAgainArePagedAndASwipedRowLeavesTheTotal() {
        val driver = AppDriver()
        TestUser.logIn(driver)
        WordsWrongTopicActivity.start(driver.app)
        // before is whatever total earlier tests left for this user.
        assertTrue(driver.waitUntil { total(driver) != null })
        val before = total(driver)!!
        driver.back()

        // eleven rounds of the level-1 Japanese words, none of which has its right answer fourth:
        // each round, started again with 再来一次, submits only its own three wrong answers
        StoredWords.store("1")
        ChallengeDetailActivity.launch(driver.app, "1", 1, 30, 250)
        driver.settle()
        // 11 rounds of 3 wrong answers adds 33 wrong words.
        for (round in 1..11) {
            repeat(3) { driver.tap("ll_answer4").tap("tv_next") }
            driver.tap(if (round < 11) "再来一次" else "iv_exit")
        }

        WordsWrongTopicActivity.start(driver.app)
        assertTrue(driver.screen(), driver.waitUntil { total(driver) == before + 33 })
        val rcv = driver.find("rcv") as RecyclerView
        // The first page holds 30 rows.
        assertEquals(30, rcv.adapter!!.itemCount)
        swipeFirstRow(driver, rcv)
        assertTrue(driver.screen(), driver.waitUntil { total(driver) == before + 32 })
        assertEquals(29, rcv.adapter!!.itemCount)

        // at the list's end the next page (the server's rows 31-60 of the rest) is added
        rcv.scrollToPosition(28)
        assertTrue(driver.waitUntil { rcv.adapter!!.itemCount > 29 })
        // 29 rows plus rows 31 to 60 of the before + 32 left. before = 0 gives 29 + 2 = 31; before
        // of 28 or more caps it at 59.
        assertEquals(minOf(before + 31, 59), rcv.adapter!!.itemCount)
        assertEquals(before + 32, total(driver))
    }
}
