/*
 * Exercises the word-bank tab against TestBackend and the app's xUtils Question.db. Downloading a
 * bank stores its questions, and updating re-imports them with a later updateTime. Two overlapping
 * updates each land under their own language, and a downloaded bank opens study only for a
 * logged-in user. stored() reads the database directly, so each step is checked in what the app
 * saved and not only on screen.
 */
package com.priritro.mobile.language.fragment2

import android.view.View
import android.widget.TextView
import backend.TestBackend
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.R
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.registerOrLogin.activity.LoginActivity
import com.priritro.mobile.language.vocabulary.activity.ReadyChallengeActivity
import com.priritro.mobile.language.vocabulary.model.Question
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.xutils.DbManager
import org.xutils.db.sqlite.WhereBuilder
import org.xutils.x

@RunWith(AppTestRunner::class)
class VocabularyFragmentTest {

    private val db get() = x.getDb(DbManager.DaoConfig().setDbName("Question.db").setDbVersion(1))

    /**
     * orEmpty turns a null result into an empty list, so a missing bank reads as size 0 instead of
     * throwing.
     */
    private fun stored(languageId: String): List<Question> =
        db.selector(Question::class.java).where("language_id", "=", languageId).findAll().orEmpty()

    @Test
    fun wordBanksDownloadUpdateAndOpenStudy() {
        val driver = AppDriver().start().tap("同意").tap("我知道了")
        // Both languages' rows are removed first, so the downloads start from empty and the counts
        // below are exactly 9 and 6.
        db.delete(Question::class.java, WhereBuilder.b("language_id", "in", arrayOf("1", "2"))) // the DB outlives earlier tests
        assertTrue(driver.waitUntil { driver.activity is IndexActivity })
        driver.tap("ll_vocabulary")
        assertTrue(driver.screen(), driver.waitUntil { driver.find("日语") != null && driver.find("韩语") != null })
        // The row is found again on every call, as the language label's grandparent, so a list
        // rebuilt after a reply never leaves a stale view.
        val row = { driver.find("日语")!!.parent.parent as View }
        val button = { id: Int -> row().findViewById<TextView>(id) }

        button(R.id.bt_download).performClick()
        assertTrue(driver.screen(), driver.waitUntil { button(R.id.bt_download).text == "进入学习" })
        assertEquals(9, stored("1").size)
        assertTrue(button(R.id.tv_download_time).isShown)

        // Baseline for the update: touchWordBank changes the server's copy, and the re-import must
        // store a strictly later updateTime while keeping the same 9 rows.
        val firstImport = stored("1").first().updateTime
        TestBackend.server.touchWordBank("1")
        button(R.id.bt_update).performClick()
        assertTrue(driver.waitUntil { stored("1").first().updateTime > firstImport })
        assertEquals(9, stored("1").size)

        // two updates asked for before either answer: each bank is imported under its own language
        val korean = { id: Int -> (driver.find("韩语")!!.parent.parent as View).findViewById<TextView>(id) }
        korean(R.id.bt_download).performClick()
        assertTrue(driver.screen(), driver.waitUntil { korean(R.id.bt_download).text == "进入学习" })
        driver.settle()
        // The later of the two banks' times, so every row of either language must be re-imported
        // after this point.
        val imported = maxOf(stored("1").first().updateTime, stored("2").first().updateTime)
        TestBackend.server.touchWordBank("1")
        TestBackend.server.touchWordBank("2")
        // Held replies keep both update requests outstanding at once. Each releaseReply lets one
        // answer through, and the 1.5 s wait gives it time to import, so the answers are handled
        // one after the other.
        TestBackend.server.holdReplies(true)
        try {
            button(R.id.bt_update).performClick()
            korean(R.id.bt_update).performClick()
            driver.settle()
            repeat(2) { TestBackend.server.releaseReply(); driver.wait(1500) }
        } finally {
            TestBackend.server.holdReplies(false)
        }
        assertTrue(driver.waitUntil { stored("1").all { it.updateTime > imported } && stored("2").all { it.updateTime > imported } })
        // The counts are unchanged, 9 for language 1 and 6 for language 2, so neither bank was
        // written under the other's id.
        assertEquals(9, stored("1").size)
        assertEquals(6, stored("2").size)

        driver.settle()
        // Logged out, this button opens LoginActivity. After back and logIn, the same button opens
        // ReadyChallengeActivity with languageId "1".
        button(R.id.bt_download).performClick()
        driver.settle()
        assertTrue(driver.activity is LoginActivity)
        driver.back()
        TestUser.logIn(driver)
        button(R.id.bt_download).performClick()
        driver.settle()
        assertTrue(driver.screen(), driver.activity is ReadyChallengeActivity)
        assertEquals("1", driver.activity!!.intent.getStringExtra("languageId"))
    }
}
