package com.priritro.mobile.language.personal.activity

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
        val driver = AppDriver()
        TestUser.logIn(driver)
        StoredWords.store("3")
        // level 3 of the English bank: two words, neither has its right answer first
        ChallengeDetailActivity.launch(driver.app, "3", 3, 30, 250)
        driver.settle()
        repeat(2) { driver.tap("ll_answer1").tap("tv_next") }
        assertNotNull(driver.find("tv_challenge_again"))
        driver.tap("iv_exit").wait(500)

        WordsWrongTopicActivity.start(driver.app)
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("雄心勃勃的") != null })
        assertNotNull(driver.find("可持续的"))
        val rcv = driver.find("rcv") as RecyclerView
        val total = rcv.adapter!!.itemCount
        assertTrue(total >= 2)
        assertEquals("所有错题总数：$total", driver.text("tv_rows_all"))

        driver.tap("移除")
        assertTrue(driver.waitUntil { driver.text("tv_rows_all") == "所有错题总数：${total - 1}" })
        assertEquals(total - 1, rcv.adapter!!.itemCount)
    }
}
