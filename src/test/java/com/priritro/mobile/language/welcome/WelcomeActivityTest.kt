package com.priritro.mobile.language.welcome

import com.blankj.utilcode.util.SPUtils
import com.mob.MobSDK
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.welcome.activity.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class WelcomeActivityTest {


    @Test
    fun firstLaunchAcceptsTheAgreementAndEntersTheIndex() {
        // Cleared so the check below sees only the grant made by tapping 同意.
        MobSDK.lastPolicyGrantResult = null
        val driver = AppDriver().start()
        assertNotNull(driver.find("温馨提示"))
        // Back is ignored while the agreement asks for a choice
        driver.back()
        assertTrue(driver.activity is WelcomeActivity)
        assertNotNull(driver.find("温馨提示"))

        val welcome = driver.activity!!
        driver.tap("同意")
        // The acceptance is stored and passed on to MobSDK as granted.
        assertTrue(SPUtils.getInstance().getBoolean("agreeToTheAgreement", false))
        assertEquals(true, MobSDK.lastPolicyGrantResult)
        driver.tap("我知道了")
        assertTrue(driver.waitUntil { driver.activity is IndexActivity })
        // the welcome screen finishes itself a second later
        driver.wait(1500)
        assertTrue(welcome.isFinishing || welcome.isDestroyed)

        // a later launch goes straight to the main screen, with no agreement
        val again = AppDriver().start()
        // A second start sees the stored acceptance.
        assertTrue(again.waitUntil { again.activity is IndexActivity })
        assertTrue(again.find("温馨提示") == null)
    }

    @Test
    fun decliningTheAgreementExitsTheApp() {
        // Declining stores no acceptance and ends the app.
        val driver = AppDriver().start()
        driver.tap("不同意")
        assertTrue(driver.exited)
        assertTrue(!SPUtils.getInstance().getBoolean("agreeToTheAgreement", false))
    }
}
