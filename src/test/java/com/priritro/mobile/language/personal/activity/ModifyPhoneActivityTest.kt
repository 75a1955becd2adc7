/*
 * Drives a phone-number change end to end against the test backend. A fresh account logs in by
 * SMS, and the user-info screen opens the change screen. That screen must be given the currently
 * bound number before the bind screen accepts a new one, confirmed by the code the server sent to
 * it. The stored phone and the visible row are both checked in masked form, so 15123456789 becomes
 * 151****6789.
 */
package com.priritro.mobile.language.personal.activity

import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.enterSentCode
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.freshPhone
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.masked
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.openIndex
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.until
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.smsLogIn
import com.priritro.mobile.language.utils.SettingUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ModifyPhoneActivityTest {

    /**
     * Runs after each test, pass or fail, so the account screens are finished even when an
     * assertion stopped the test midway.
     */
    @After
    fun closeAccountScreens() = AccountSteps.closeAll()

    @Test
    fun changingThePhoneProvesTheOldOneThenBindsTheNewOneByCode() {
        val driver = openIndex()
        val phone = freshPhone()
        val newPhone = freshPhone()
        smsLogIn(driver, phone)
        ModifyUserInfoActivity.start(driver.activity)
        driver.settle().tap("ll_phone")
        assertTrue(driver.activity is ModifyPhoneActivity)

        // The new number is tried first so that the rejection of any number other than the bound
        // one is seen before the right one passes.
        driver.type("edt_input_phone", newPhone).tap("tv_next")
        until(driver) { ShadowToast.getTextOfLatestToast() == "手机号与当前绑定的手机号不一致" }
        driver.type("edt_input_phone", phone).tap("tv_next")
        until(driver) { driver.activity is BindPhoneNumberActivity }

        driver.type("edt_input_phone", newPhone).tap("tv_next")
        enterSentCode(driver, newPhone)
        until(driver) { driver.activity is ModifyUserInfoActivity }
        assertEquals("绑定手机号码成功!", ShadowToast.getTextOfLatestToast())
        assertEquals(masked(newPhone), SettingUtil.getUserInfo()?.phone)
        assertEquals(masked(newPhone), driver.text("tv_phone"))
    }
}
