/*
 * Tests course search in two cases: results plus a local keyword history capped at ten, and an
 * empty result whose history can be cleared. history reads the same search_history.db the checks
 * expect the app to write to, newest first by updateTime. The search helper waits between searches
 * and for loading to end, so consecutive searches in one test are not ignored.
 */
package com.priritro.mobile.language.course.activity

import android.view.View
import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.activity.AudioIntroduceActivity
import com.priritro.mobile.language.course.model.SearchHistoryInfo
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.xutils.DbManager
import org.xutils.x

@RunWith(AppTestRunner::class)
class SearchCourseActivityTest {

    private fun historyDb() = x.getDb(DbManager.DaoConfig().setDbName("search_history.db").setDbVersion(1))

    /**
     * orderBy with true sorts by descending updateTime; a null from findAll becomes an empty list.
     */
    private fun history(): List<String> =
        historyDb().selector(SearchHistoryInfo::class.java).orderBy("updateTime", true).findAll()?.map { it.searchName } ?: emptyList()

    // the database stays open across tests in one JVM, so each starts from an empty history
    @Before
    fun clearHistory() {
        historyDb().delete(SearchHistoryInfo::class.java)
    }

    // types the keyword and presses the soft keyboard's search key (searches closer than 2 s apart
    // are ignored), then waits for the answer
    private fun search(driver: AppDriver, keyword: String) {
        // The 2100 ms pause is just over the 2 s gap, and enter sends the editor action named by
        // the field's imeOptions.
        driver.wait(2100).type("edt_search", keyword).enter("edt_search")
        // The result is not checked; if the loading text never goes away, this waits the full ten
        // seconds and the test continues.
        driver.waitUntil { driver.find("加载中...") == null }
    }

    @Test
    fun searchKeepsTenRecentKeywordsListsResultsAndOpensAnAudioCourse() {
        val driver = AppDriver()
        // Seeds k1 to k10 with update times 1 to 10, so k10 is the newest and k1 the oldest.
        for (i in 1..10) historyDb().save(SearchHistoryInfo("k$i", i.toLong()))
        SearchCourseActivity.start(driver.app)
        driver.settle()
        assertNotNull(driver.screen(), driver.find("k10"))

        search(driver, "日语")
        search(driver, "日语")
        assertTrue(driver.screen(), driver.waitUntil { driver.find("日语每日听力") != null })
        assertNotNull(driver.find("日语五十音入门"))
        // The repeated keyword is stored only once, and adding it drops the oldest entry. Worked
        // case: 10 seeded keywords plus one new one leaves the new keyword first, then k10 down to
        // k2, with k1 gone.
        assertEquals(listOf("日语") + (10 downTo 2).map { "k$it" }, history())

        driver.tap("日语每日听力")
        assertTrue(driver.activity is AudioIntroduceActivity)
        // the course page's reply is awaited here, so it cannot reach the next test's app
        assertTrue(driver.screen(), driver.waitUntil { driver.find("5课时") != null })
    }

    @Test
    fun searchWithoutResultSaysSoAndTheFooterClearsTheHistory() {
        val driver = AppDriver()
        SearchCourseActivity.start(driver.app)
        driver.settle()
        search(driver, "没有这门课")
        assertTrue(driver.screen(), driver.waitUntil { driver.find("未搜索到相关课程") != null })

        // Emptying the field brings the history list back, now holding the keyword just searched.
        driver.type("edt_search", "")
        assertNotNull(driver.screen(), driver.find("没有这门课"))
        assertTrue(driver.screen(), driver.waitUntil { driver.find("清除搜索历史") != null })
        driver.tap("清除搜索历史")
        assertEquals(emptyList<String>(), history())
        // Once the history is cleared, its whole section is hidden and not just emptied.
        assertEquals(View.GONE, driver.activity!!.findViewById<View>(R.id.ll_history).visibility)
    }
}
