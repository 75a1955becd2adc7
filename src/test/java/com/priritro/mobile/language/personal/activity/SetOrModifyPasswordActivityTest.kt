/*
 * Walks a fresh SMS-registered account through setting its first password, then changing it from
 * the user-info screen. The password screen hides the old-password field until a password exists
 * and rejects short or mismatched entries with toasts. A wrong old password is refused too. Every
 * submit goes through AccountSteps.submit, which waits 2.1 s because the buttons refuse a second
 * tap within 2 s.
 */
package com.priritro.mobile.language.personal.activity

import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.freshPhone
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.masked
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.openIndex
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.until
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.smsLogIn
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.submit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SetOrModifyPasswordActivityTest {

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @After
    fun closeAccountScreens() = AccountSteps.closeAll()

    @Test
    fun userInfoSetsAFirstPasswordThenChangesItAgainstTheOldOne() {
        val driver = openIndex()
        val phone = freshPhone()
        smsLogIn(driver, phone)
        ModifyUserInfoActivity.start(driver.activity)
        driver.settle()
        assertEquals(masked(phone), driver.text("tv_phone"))
        assertEquals("设置密码", driver.text("tv_modify_ps"))

        driver.tap("ll_modify_ps")
        // A new account has no password yet, so the old-password field is absent.
        assertNull(driver.find("edt_input_oldPs"))
        // "ab" has 2 characters, under the 6 that the toast asks for.
        driver.type("edt_input_newPs", "ab").type("edt_input_newPs_again", "ab")
        submit(driver, "tv_submit")
        assertEquals("请输入6到16位密码！", toast())
        driver.type("edt_input_newPs", "first1").type("edt_input_newPs_again", "first2")
        submit(driver, "tv_submit")
        assertEquals("两次输入的密码不一致!", toast())
        driver.type("edt_input_newPs_again", "first1")
        submit(driver, "tv_submit")
        until(driver) { driver.activity is ModifyUserInfoActivity }
        assertEquals("设置密码成功", toast())
        assertEquals("修改密码", driver.text("tv_modify_ps"))

        driver.tap("ll_modify_ps")
        driver.type("edt_input_oldPs", "wrong1").type("edt_input_newPs", "second1").type("edt_input_newPs_again", "second1")
        submit(driver, "tv_submit")
        // This toast is waited for rather than asserted at once, unlike the checks above.
        until(driver) { toast() == "原密码错误" }
        // Only the old password is retyped; the new-password fields still hold second1.
        driver.type("edt_input_oldPs", "first1")
        submit(driver, "tv_submit")
        until(driver) { driver.activity is ModifyUserInfoActivity }
        assertEquals("修改密码成功", toast())
    }
}
