package com.priritro.mobile.language.welcome

import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class WelcomeActivityTest {

    @Test
    fun firstLaunchAcceptsTheAgreementAndEntersTheIndex() {
        val driver = AppDriver().start()
        println(driver.screen())
        driver.tap("同意")
        driver.tap("我知道了")
        driver.wait(1500)
        println(driver.screen())
        assertTrue(driver.waitUntil { driver.activity is IndexActivity })
    }
}
