/*
 * Plays word challenges end to end. StoredWords first puts the words in the local database, then
 * ChallengeDetailActivity is launched for a language and level. The test answers, times out, exits
 * or replays, reading progress, score, remaining time and the pronunciation icon as it goes. The
 * shared MusicPlayerUtil instance is also tested on its own, for looping and for switching words
 * while paused.
 */
package com.priritro.mobile.language.vocabulary.activity

import android.graphics.drawable.AnimationDrawable
import android.os.Looper
import android.widget.ImageView
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.utils.MusicPlayerUtil
import com.priritro.mobile.language.vocabulary.StoredWords
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(AppTestRunner::class)
class ChallengeDetailActivityTest {

    @Test
    fun challengeAsksTheLevelsWordsThenShowsTheResultAndStartsAgain() {
        val driver = AppDriver()
        // Seeds the word bank for language 1; without stored words the challenge closes at once,
        // as the second test shows.
        StoredWords.store("1")
        ChallengeDetailActivity.launch(driver.app, "1", 1, 30, 250)
        driver.settle()
        val levelOne = setOf("ありがとう", "すみません", "おはよう")
        val asked = HashSet<String>()
        // Thirty words were asked for but the level holds three, so progress reads 0/3, 1/3, then
        // 2/3, and next stays off until an answer is picked.
        for (i in 0 until 3) {
            assertEquals("当前进度：$i/3", driver.text("tv_curr_progress"))
            asked.add(driver.text("tv_word")!!)
            assertFalse(driver.find("tv_next")!!.isEnabled)
            // The first answer is always picked, so the score depends on which words list their
            // right answer first.
            driver.tap("ll_answer1")
            assertTrue(driver.find("tv_next")!!.isEnabled)
            driver.tap("tv_next")
        }
        assertEquals(levelOne, asked)
        // only ありがとう has its right answer first
        assertEquals("总题数：3", driver.text("tv_qustion_total_count"))
        assertEquals("正确数：1", driver.text("tv_right_count"))
        assertEquals("错误数：2", driver.text("tv_error_count"))
        // One right of three gives 1 / 3 ≈ 33.3%, shown as 33%.
        assertEquals("正确率：33%", driver.text("tv_challenge_douhao"))

        driver.tap("再来一次")
        assertNull(driver.find("tv_challenge_again"))
        // Starting again clears the result and resets the in-play counters; the right count uses
        // the shorter in-play label.
        assertEquals("当前进度：0/3", driver.text("tv_curr_progress"))
        assertEquals("正确：0", driver.text("tv_right_count"))
        assertTrue(driver.text("tv_word") in levelOne)
    }

    @Test
    fun challengeClosesWhenTheLevelHasNoWordsAndEndsWhenTimeRunsOut() {
        val driver = AppDriver()
        // Nothing is stored for language 4, so the activity shows the no-words toast and finishes
        // itself.
        ChallengeDetailActivity.launch(driver.app, "4", 1, 30, 250)
        driver.settle()
        assertEquals("词库没符合要求的记录，请选择别的试试", ShadowToast.getTextOfLatestToast())
        assertNull(driver.activity)

        StoredWords.store("2")
        // The last launch argument here is 2, matching the 2 s reported once the time-up toast
        // ends the challenge.
        ChallengeDetailActivity.launch(driver.app, "2", 2, 30, 2)
        driver.settle()
        assertTrue(driver.waitUntil(5000) { driver.find("tv_challenge_again") != null })
        assertEquals("答题时间到", ShadowToast.getTextOfLatestToast())
        assertEquals("总题数：2", driver.text("tv_qustion_total_count"))
        assertEquals("用时：2s", driver.text("tv_used_time"))
    }

    @Test
    fun thePronunciationPlayerIsOneLoopsWhenAskedAndTakesANewWordWhilePaused() {
        val driver = AppDriver()
        val player = MusicPlayerUtil.getInstance()
        // The player is one shared instance; with the last argument true it must still be playing
        // after running for twice the media length.
        player.initMediaPlayer("http://203.0.113.10:8080/files/words/w1.mp3", 0, true)
        driver.wait(200)
        assertTrue(MusicPlayerUtil.getInstance().isPlaying)
        // looping, it plays on past its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppDriver.MEDIA_LENGTH_MS * 2L))
        assertTrue(player.isOk())
        player.pause()
        // A new URL given while paused replaces the old one and starts playing it.
        player.initMediaPlayer("http://203.0.113.10:8080/files/words/w2.mp3", 1, false)
        driver.wait(200)
        assertTrue(player.isPlaying)
        assertEquals("http://203.0.113.10:8080/files/words/w2.mp3", player.url)
        player.stop()
    }

    @Test
    fun pronunciationPlaysTheWordsMp3AndExitPausesTheCountdownUntilConfirmed() {
        val driver = AppDriver()
        StoredWords.store("1")
        ChallengeDetailActivity.launch(driver.app, "1", 1, 30, 250)
        driver.settle()
        val voice = driver.find("iv_voice_play") as ImageView
        // While the sound plays, the icon's image is cleared and its background animation runs;
        // both revert when the sound ends.
        val animating = { voice.drawable == null && (voice.background as AnimationDrawable).isRunning }
        driver.tap("fl_audio_play")
        assertTrue(driver.screen(), driver.waitUntil(3000) { animating() })
        // the word's sound (the word files' audioPath) plays to its end, and the animation stops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppDriver.MEDIA_LENGTH_MS.toLong()))
        assertTrue(driver.waitUntil(3000) { !animating() && voice.drawable != null })

        // Reads the seconds after the full-width colon in the remaining-time label.
        val remaining = { driver.text("tv_remain_time")!!.substringAfter("：").toInt() }
        driver.tap("iv_exit")
        assertTrue(driver.screen(), driver.find("当前挑战尚未完成，确定放弃当前挑战吗？") != null)
        // The exit dialog pauses the countdown, so three seconds later the value has not moved.
        val paused = remaining()
        driver.wait(3000)
        assertEquals(paused, remaining())
        // cancelling resumes from the next second
        driver.tap("继续挑战!").wait(2000)
        // Two seconds after continuing, the value is three lower; for example, a pause at 240
        // reads 237.
        assertEquals(paused - 3, remaining())
        assertTrue(driver.activity is ChallengeDetailActivity)

        driver.tap("iv_exit").tap("确定")
        // Confirming the exit finishes the challenge and leaves no activity in front.
        assertNull(driver.activity)
    }
}
