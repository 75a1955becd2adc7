/*
 * Logs the test user in, opens the bought-courses list and waits up to ten seconds for the
 * empty-list message, because this account has bought no courses.
 */
package com.priritro.mobile.language.course.activity

import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class AlreadyBoughtCourseActivityTest {

    @Test
    fun myCoursesWithoutOrdersSaysNoneWereBought() {
        val driver = AppDriver()
        TestUser.logIn(driver)
        AlreadyBoughtCourseActivity.start(driver.app)
        driver.settle()
        assertTrue(driver.screen(), driver.waitUntil { driver.find("还没有选购课程") != null })
    }
}
