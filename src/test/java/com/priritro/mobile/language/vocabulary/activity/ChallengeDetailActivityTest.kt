package com.priritro.mobile.language.vocabulary.activity

import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.vocabulary.StoredWords
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class ChallengeDetailActivityTest {

    @Test
    fun challengeAsksTheLevelsWordsThenShowsTheResultAndStartsAgain() {
        val driver = AppDriver()
        StoredWords.store("1")
        ChallengeDetailActivity.launch(driver.app, "1", 1, 30, 250)
        driver.settle()
        val levelOne = setOf("ありがとう", "すみません", "おはよう")
        val asked = HashSet<String>()
        for (i in 0 until 3) {
            assertEquals("当前进度：$i/3", driver.text("tv_curr_progress"))
            asked.add(driver.text("tv_word")!!)
            assertFalse(driver.find("tv_next")!!.isEnabled)
            driver.tap("ll_answer1")
            assertTrue(driver.find("tv_next")!!.isEnabled)
            driver.tap("tv_next")
        }
        assertEquals(levelOne, asked)
        // only ありがとう has its right answer first
        assertEquals("总题数：3", driver.text("tv_qustion_total_count"))
        assertEquals("正确数：1", driver.text("tv_right_count"))
        assertEquals("错误数：2", driver.text("tv_error_count"))
        assertEquals("正确率：33%", driver.text("tv_challenge_douhao"))

        driver.tap("再来一次")
        assertNull(driver.find("tv_challenge_again"))
        assertEquals("当前进度：0/3", driver.text("tv_curr_progress"))
        assertEquals("正确：0", driver.text("tv_right_count"))
        assertTrue(driver.text("tv_word") in levelOne)
    }

    @Test
    fun challengeClosesWhenTheLevelHasNoWordsAndEndsWhenTimeRunsOut() {
        val driver = AppDriver()
        ChallengeDetailActivity.launch(driver.app, "4", 1, 30, 250)
        driver.settle()
        assertEquals("词库没符合要求的记录，请选择别的试试", ShadowToast.getTextOfLatestToast())
        assertNull(driver.activity)

        StoredWords.store("2")
        ChallengeDetailActivity.launch(driver.app, "2", 2, 30, 2)
        driver.settle()
        assertTrue(driver.waitUntil(5000) { driver.find("tv_challenge_again") != null })
        assertEquals("答题时间到", ShadowToast.getTextOfLatestToast())
        assertEquals("总题数：2", driver.text("tv_qustion_total_count"))
        assertEquals("用时：2s", driver.text("tv_used_time"))
    }
}
