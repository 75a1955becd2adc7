/*
 * Seeds the play-history database with two videos and one audio track, then opens the history from
 * the Mine tab. It checks that rows come newest first with their progress. Each row's play button
 * must lead to the video player, the purchase offer or the audio player. Long press and edit mode
 * must empty both the list and the database. Rows are looked up by adapter position after
 * scrolling to them.
 */
package com.priritro.mobile.language.personal.activity

import android.Manifest
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.adapter3.MediaListAdapter
import com.priritro.mobile.language.audio.activity.AudioPlayActivity
import com.priritro.mobile.language.audio.model.AudioParentInfo
import com.priritro.mobile.language.base.MediaPlayerActivity
import com.priritro.mobile.language.base.model.MediaPlayerInfo
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.xutils.DbManager
import org.xutils.x

@RunWith(AppTestRunner::class)
class PlayHistoryActivityTest {

    private fun db() = x.getDb(DbManager.DaoConfig().setDbName("play_history.db").setDbVersion(1))

    /**
     * The seeding loop polls this count to know that each save has landed before it starts the
     * next one.
     */
    private fun savedRows(): Long = db().selector(MediaPlayerInfo::class.java).count()

    private fun rcv(driver: AppDriver) = driver.activity!!.findViewById<RecyclerView>(R.id.rcv)

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row is
     * scrolled to and given time to lay out before its play button is clicked.
     */
    private fun play(driver: AppDriver, row: Int) {
        rcv(driver).scrollToPosition(row)
        driver.wait(100)
        rcv(driver).findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(R.id.tv_play).performClick()
        driver.settle()
    }

    @Test
    fun playHistoryRowsPlayVideoOrAudioOfferPurchaseAndDelete() {
        val driver = MineSteps.logInFromMine("ll_play_history")
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        db().delete(MediaPlayerInfo::class.java) // xutils keeps the database open across tests: start with none
        // saved as the video player and the audio service save them, oldest first
        val played = listOf(
            MediaPlayerInfo("v101101", "日语五十音入门", "", "", "01_あ行与か行", "101", "video", "t1011", 65000, 180000),
            MediaPlayerInfo("v102101", "日语N3冲刺专题", "", "", "01_助词辨析", "102", "video", "t1021", 1000, 180000),
            MediaPlayerInfo("a501101", "日语每日听力", "", "", "01_早上好", "501", "audio", "t5011", 2000, 60000))
        // Each save is awaited before the next, so the three keep their order; a501101, saved
        // last, must then come first.
        played.forEachIndexed { i, info ->
            SettingUtil.saveMediaPlayInfo(info)
            assertTrue(driver.waitUntil { savedRows() == i + 1L })
        }

        driver.tap("ll_play_history")
        assertEquals(3, rcv(driver).adapter!!.itemCount)
        // the latest play comes first
        assertEquals("a501101", ((rcv(driver).adapter as MediaListAdapter).getItem(0) as MediaPlayerInfo).mediaId)
        rcv(driver).scrollToPosition(2)
        driver.wait(100)
        // Row 2 is v101101: 65000 ms of 180000 ms reads as 01:05 of 03:00.
        assertEquals("01:05/03:00", rcv(driver).findViewHolderForAdapterPosition(2)!!.itemView.findViewById<TextView>(R.id.tv_duration).text.toString())

        // a free video plays
        play(driver, 2)
        assertTrue(driver.screen(), driver.waitUntil { driver.activity is MediaPlayerActivity })
        val media = driver.activity!!.intent.getParcelableExtra<MediaPlayerInfo>("mediaInfo")!!
        assertEquals("v101101", media.mediaId)
        assertTrue(media.videoPaths, media.videoPaths.contains("path"))
        driver.back()

        // a paid video not bought offers the purchase
        play(driver, 1)
        assertTrue(driver.screen(), driver.waitUntil { driver.find("该课程不支持试听！") != null })
        driver.tap("购买")
        assertTrue(driver.screen(), driver.activity is WXPayEntryActivity)
        driver.back()

        // an audio row plays with its course's track list
        play(driver, 0)
        assertTrue(driver.screen(), driver.waitUntil { driver.activity is AudioPlayActivity })
        val parent = driver.activity!!.intent.getParcelableExtra<AudioParentInfo>("AudioParentInfo")!!
        assertEquals("a501101", parent.audio!!.audioId)
        assertEquals("0", parent.audio!!.isFree)
        assertTrue(parent.audioListStr.contains("a501102"))
        driver.back()
        assertTrue(driver.activity is PlayHistoryActivity)

        // long press deletes one row, then edit / select all / delete the rest
        rcv(driver).scrollToPosition(0)
        driver.wait(100)
        // This long press removes one of the three rows; edit, select all and delete then clear
        // the other two, and savedRows shows that the database is emptied as well.
        rcv(driver).getChildAt(0).performLongClick()
        driver.settle().tap("确定")
        assertEquals(2, rcv(driver).adapter!!.itemCount)
        driver.tap("fl_btn").tap("tv_all_select").tap("tv_delete").tap("确定")
        assertEquals(0, rcv(driver).adapter!!.itemCount)
        assertEquals(0L, savedRows())
    }
}
