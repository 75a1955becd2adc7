/*
 * Opens course 101's detail page and waits for its chapter heading and first video row to load,
 * then checks that the play button opens MediaPlayerActivity.
 */
package com.priritro.mobile.language.course.activity

import com.priritro.mobile.language.base.MediaPlayerActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class CourseDetailActivityTest {

    @Test
    fun videoListOfACourseOpensTheChosenVideo() {
        val driver = AppDriver()
        CourseDetailActivity.start(driver.app, "101", "日语五十音入门", "")
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("01_あ行与か行") != null })
        assertNotNull(driver.find("第一章 平假名"))
        // tap settles afterwards, so any activity it starts is already on top when the next line
        // checks it.
        driver.tap("tv_play")
        assertTrue(driver.screen(), driver.activity is MediaPlayerActivity)
    }
}
