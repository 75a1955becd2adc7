/*
 * Creates a fresh account by SMS login, which leaves it without a password, then resets the
 * password through the forgot-password screen. Mismatched entries are rejected with a toast, while
 * matching ones go on to the SMS code and back to the login screen. Logging in with the new
 * password must then give a token different from the SMS session's.
 */
package com.priritro.mobile.language.personal.activity

import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.enterSentCode
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.freshPhone
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.openIndex
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.until
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.smsLogIn
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.submit
import com.priritro.mobile.language.registerOrLogin.activity.LoginActivity
import com.priritro.mobile.language.utils.SettingUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ForgetPasswordModifyActivityTest {

    @After
    fun closeAccountScreens() = AccountSteps.closeAll()

    @Test
    fun forgottenPasswordIsResetByCodeAndTheNewOneLogsIn() {
        val driver = openIndex()
        val phone = freshPhone()
        smsLogIn(driver, phone) // the account, without a password yet
        val oldToken = SettingUtil.getUserInfo()!!.token

        LoginActivity.launch(driver.activity, true)
        driver.settle()
        // The login screen may open in a mode that lacks the forgot-password link; switching with
        // tv_quick_login first makes the next tap work in either case.
        if (driver.find("tv_forget_password") == null) driver.tap("tv_quick_login")
        driver.tap("tv_forget_password")
        assertTrue(driver.activity is ForgetPasswordModifyActivity)
        driver.type("edt_input_phone", phone).type("edt_input_newPs", "found1").type("edt_input_newPs_again", "found2")
        submit(driver, "提交")
        // The mismatch is caught before any code is sent, so the next submit, with matching
        // entries, is the one that reaches enterSentCode.
        assertEquals(driver.screen(), "两次输入的密码不一致!", ShadowToast.getTextOfLatestToast())
        driver.type("edt_input_newPs_again", "found1")
        submit(driver, "提交")
        enterSentCode(driver, phone)
        until(driver) { driver.activity is LoginActivity }
        assertEquals("已成功设置新的密码", ShadowToast.getTextOfLatestToast())

        driver.type("edName", phone).type("edPass", "found1").tap("cb_user_agreement")
        submit(driver)
        until(driver) { driver.activity !is LoginActivity }
        // A different token shows the password login started its own session rather than reusing
        // the SMS one.
        assertNotEquals(oldToken, SettingUtil.getUserInfo()!!.token)
    }
}
