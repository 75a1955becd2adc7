/*
 * Walks the two-step set-up in ReadyChallengeActivity, where a level is chosen and then a word
 * count. It checks back navigation between the steps and that rotation keeps the current step. It
 * also checks the extras handed to ChallengeDetailActivity and that leaving from the result closes
 * both screens.
 */
package com.priritro.mobile.language.vocabulary.activity

import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.vocabulary.StoredWords
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ReadyChallengeActivityTest {

    @Test
    fun levelStepThenCountStepOpensTheChallengeAndChoosingAThemeLeavesBoth() {
        val driver = AppDriver()
        StoredWords.store("1")
        ReadyChallengeActivity.launcher.start(driver.app, "1", "日语")
        driver.settle()
        // The title is the language name given to the launcher.
        assertEquals("日语", driver.text("titleTt"))

        driver.tap("中级")
        assertTrue(driver.screen(), driver.waitUntil { driver.find("60个单词") != null && driver.find("中级") == null })
        // Back from the count step returns to the level step inside the same activity rather than
        // closing it.
        driver.back()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("中级") != null && driver.find("60个单词") == null })
        assertTrue(driver.activity is ReadyChallengeActivity)

        driver.tap("初级")
        assertTrue(driver.waitUntil { driver.find("60个单词") != null })
        // turned on the count step, the screen keeps that step and the chosen level
        driver.rotate()
        assertTrue(driver.screen(), driver.find("60个单词") != null && driver.find("中级") == null)
        driver.tap("60个单词")
        val challenge = driver.activity
        assertTrue(driver.screen(), challenge is ChallengeDetailActivity)
        assertEquals("1", challenge!!.intent.getStringExtra("languageId"))
        // The choices arrive as intent extras: 初级 as leave 1, and the 60-word option as count 60
        // with time 500.
        assertEquals(1, challenge.intent.getIntExtra("leave", 0))
        assertEquals(60, challenge.intent.getIntExtra("count", 0))
        assertEquals(500, challenge.intent.getIntExtra("time", 0))

        // the level holds three words; 选择主题 on the result leaves the challenge and its set-up
        repeat(3) { driver.tap("ll_answer1").tap("tv_next") }
        driver.tap("选择主题")
        // With the challenge and its set-up both closed, no activity is left in front.
        assertNull(driver.screen(), driver.activity)
    }
}
