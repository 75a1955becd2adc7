/*
 * Checks the login popup over a screen whose request is refused because the saved login has
 * expired. The refused request must open the popup. Logging in through the popup must close it,
 * leave the user on the same screen and save the new account.
 */
package com.priritro.mobile.language.view

import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.personal.activity.SetOrModifyPasswordActivity
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.openIndex
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.until
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.submit
import com.priritro.mobile.language.utils.SettingUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LoginPopupWindowTest {

    @After
    fun closeAccountScreens() = AccountSteps.closeAll()

    @Test
    fun anExpiredTokenOpensThePopupAndLoggingInThereClosesIt() {
        val driver = openIndex()
        // Saves a token the backend does not accept, so the next authenticated request is refused
        // as expired.
        SettingUtil.saveUserInfo(mapOf("token" to "expired", "nickName" to "旧用户", "pwdIden" to "1"))
        SetOrModifyPasswordActivity.start(driver.activity, 1)
        driver.settle().type("edt_input_newPs", "abc123").type("edt_input_newPs_again", "abc123")
        // The password screen's button has its own id, passed in place of submit's default.
        submit(driver, "tv_submit")
        until(driver) { driver.find("vp") != null }
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())

        driver.type("edName", TestUser.PHONE).type("edPass", TestUser.PASSWORD).tap("cb_user_agreement")
        submit(driver)
        until(driver) { driver.find("vp") == null }
        assertTrue(driver.activity is SetOrModifyPasswordActivity)
        // The saved user is replaced by the account logged in through the popup.
        assertEquals("演示用户", SettingUtil.getUserInfo()?.nickName)
    }
}
