package com.priritro.mobile.language.personal.activity

import com.priritro.mobile.language.R
import com.priritro.mobile.language.audio.AudioTestKit
import com.priritro.mobile.language.audio.model.AudioDownloadInfo
import com.priritro.mobile.language.audio.service.AudioDownLoadService
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.utils.GlobalUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.xutils.x

@RunWith(AppTestRunner::class)
class DownLoadingActivityTest {

    @Test
    fun tapPausesAWaitingRowResumesAPausedOneAndDeleteRemovesTheSelected() {
        val driver = AudioTestKit.driver()
        AudioTestKit.seed("a501101", "01_早上好", "501", "日语每日听力", "1")
        AudioTestKit.seed("a501102", "02_在车站", "501", "日语每日听力", "3")
        DownLoadingActivity.start(driver.app)
        driver.settle()
        assertEquals("等待中", AudioTestKit.row(driver, "01_早上好").findViewById<android.widget.TextView>(R.id.exp_item_btn).text.toString())

        driver.tap("01_早上好")
        val pause = shadowOf(driver.app).nextStartedService
        assertEquals(AudioDownLoadService.getInitAction(), pause.action)
        assertArrayEquals(arrayOf("a501101"), pause.getStringArrayExtra("audioId"))
        Robolectric.buildService(AudioDownLoadService::class.java, pause).create().startCommand(0, 1).destroy()
        driver.settle()
        assertEquals("暂停中", AudioTestKit.row(driver, "01_早上好").findViewById<android.widget.TextView>(R.id.exp_item_btn).text.toString())

        driver.tap("02_在车站")
        val resume = shadowOf(driver.app).nextStartedService
        assertEquals(AudioDownLoadService.getIdListKey(), resume.action)
        val audio = resume.getSerializableExtra("audio") as AudioDownloadInfo
        assertEquals(AudioTestKit.TRACK, audio.audioPath)
        assertEquals(AudioTestKit.COVER, audio.coverPath)

        driver.tap("fl_btn")
        AudioTestKit.tapInRow(driver, "01_早上好", R.id.widget_check)
        driver.tap("tv_delete").tap("确定")
        val remove = shadowOf(driver.app).nextStartedService
        assertEquals(AudioDownLoadService.removeAction, remove.action)
        assertArrayEquals(arrayOf("a501101"), remove.getStringArrayExtra(AudioDownLoadService.idListKey))
        assertEquals("记录已删除", ShadowToast.getTextOfLatestToast())
        assertNull(driver.find("01_早上好"))
        assertEquals(listOf("a501102"), x.getDb(GlobalUtil.getDownLoadDaoConfig()).findAll(AudioDownloadInfo::class.java).map { it.audioId })
    }
}
