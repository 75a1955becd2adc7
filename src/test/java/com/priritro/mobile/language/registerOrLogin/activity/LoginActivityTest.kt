/*
 * Drives the password, SMS, register and third-party sign-in screens end to end under Robolectric,
 * through the driver and the AccountSteps helpers, and checks both what the screens show and what
 * the app stores afterward. Each test opens the index screen and reaches a login form. It types
 * and taps by view id or text, then uses until to wait out the asynchronous replies from
 * TestBackend. After each login it reads back the stored user info and the LOGIN_TYPE preference.
 * The @After hook closes any account screens, so no test starts on another's leftovers.
 */
package com.priritro.mobile.language.registerOrLogin.activity

import backend.TestBackend
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.wechat.friends.Wechat
import android.text.InputType
import android.widget.EditText
import com.blankj.utilcode.util.SPUtils
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.device.AppTestRunner
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.personal.activity.BindPhoneNumberActivity
import com.priritro.mobile.language.personal.activity.ModifyUserInfoActivity
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.enterCode
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.enterSentCode
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.freshPhone
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.masked
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.openIndex
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.until
import com.priritro.mobile.language.registerOrLogin.activity.AccountSteps.submit
import com.priritro.mobile.language.utils.SettingUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LoginActivityTest {

    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Reads the saved login type, or -1 when none was written; the tests expect 1 after a password
     * login, 2 after SMS and 3 after WeChat.
     */
    private fun loginType() = SPUtils.getInstance("LOGIN_TYPE").getInt("LOGIN_TYPE", -1)

    /**
     * Runs after every test, pass or fail, so a login or register screen left open cannot become
     * the starting screen of the next test.
     */
    @After
    fun closeAccountScreens() = AccountSteps.closeAll()

    @Test
    fun passwordLoginFromTheMineTabRefusesBadInputThenShowsTheUser() {
        val driver = openIndex().tap("ll_personal_center")
        // the name takes no tap itself: it falls through to the header beneath
        driver.tap("点击登录")
        assertTrue(driver.activity is LoginActivity)

        // "ab" is two characters, below the six the password rule needs, so the first submit stops
        // at the length toast before the agreement is checked.
        driver.type("edName", TestUser.PHONE).type("edPass", "ab")
        submit(driver)
        assertEquals("请输入6到16位密码！", toast())
        driver.type("edPass", "wrong1")
        submit(driver)
        // An enabled button here shows the submit was refused on the spot, because the agreement
        // box is still unticked, rather than left waiting on a request.
        assertTrue("unchecked agreement: no request", driver.find("btn_submit")!!.isEnabled)
        assertEquals("请阅读并同意《隐私政策》和《用户服务协议》!", driver.lastToast())
        driver.tap("cb_user_agreement")
        submit(driver)
        // The wrong-password reply arrives asynchronously, so the test waits for both the error
        // toast and the button coming back on; a failed login must leave no user info saved.
        until(driver) { toast() == "密码错误" && driver.find("btn_submit")!!.isEnabled }
        assertNull(SettingUtil.getUserInfo())

        driver.type("edPass", TestUser.PASSWORD)
        submit(driver)
        until(driver) { driver.activity is IndexActivity }
        assertEquals("演示用户", driver.text("tv_userName"))
        assertEquals(1, loginType())
    }

    @Test
    fun smsLoginRejectsAWrongCodeThenLogsInWithTheSentOne() {
        val driver = openIndex()
        val phone = freshPhone()
        LoginActivity.launch(driver.activity, true)
        driver.settle().tap("tv_sms_login")
        driver.type("edt_input_phone", phone).tap("cb_user_agreement")
        submit(driver)
        // The code input appears only once the send request has come back, so it marks the code as
        // sent.
        until(driver) { driver.find("edt_input") != null }
        val code = TestBackend.server.lastSmsCode(phone)
        // Picks a code certain to differ from the one sent: a sent "4821" is met with "0000", and
        // only a sent "0000" is met with "1111".
        enterCode(driver, if (code == "0000") "1111" else "0000")
        until(driver) { toast() == "验证码错误" }
        // The rejected code clears the first box, so the second attempt starts from an empty entry
        // on the same screen.
        assertEquals("", driver.text("tv_code_1"))
        assertTrue(driver.activity is LoginActivity)

        enterCode(driver, code)
        until(driver) { driver.activity !is LoginActivity }
        // The stored phone is the masked form of the number typed, as AccountSteps.masked produces
        // it.
        assertEquals(masked(phone), SettingUtil.getUserInfo()?.phone)
        assertEquals(2, loginType())
    }

    @Test
    fun passwordEyeShowsAndHidesTheFormSurvivesRotationAndALateReplyIsHarmless() {
        val driver = openIndex()
        LoginActivity.launch(driver.activity, true)
        driver.settle()
        val shown = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        val hidden = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Each tap on the eye flips the field: the first gives the visible-password input type,
        // the second restores the hidden one.
        assertEquals(shown, (driver.tap("iv_show_password").find("edPass") as EditText).inputType)
        assertEquals(hidden, (driver.tap("iv_show_password").find("edPass") as EditText).inputType)

        // turned with the SMS form open, the screen keeps just that form
        driver.tap("tv_sms_login").rotate()
        assertTrue(driver.activity is LoginActivity)
        assertTrue(driver.screen(), driver.find("edt_input_phone") != null && driver.find("edPass") == null)

        // the register form's eye too
        driver.tap("tv_register")
        until(driver) { driver.activity is RegisterActivity }
        assertEquals(shown, (driver.tap("iv_show_password").find("edPass") as EditText).inputType)
        driver.back()

        // a login whose reply comes after the screen is closed
        assertTrue(driver.activity is LoginActivity)
        // tv_quick_login switches back to the password form, since the screen was left on the SMS
        // form before the register detour.
        driver.tap("tv_quick_login").type("edName", TestUser.PHONE).type("edPass", "wrong1").tap("cb_user_agreement")
        // Holding replies keeps the login unanswered until the screen is finished; the finally
        // releases them even if a step throws, so the backend is not left holding replies for
        // later tests.
        TestBackend.server.holdReplies(true)
        try {
            submit(driver)
            driver.activity!!.finish()
            driver.settle()
        } finally {
            TestBackend.server.holdReplies(false)
        }
        // Gives the released reply time to arrive after its screen is gone; the test requires only
        // that no LoginActivity comes back to the front.
        driver.wait(1500)
        assertTrue(driver.activity !is LoginActivity)
    }

    @Test
    fun registerSendsACodeThenOpensTheMineTabLoggedIn() {
        val driver = openIndex()
        val phone = freshPhone()
        LoginActivity.launch(driver.activity, true)
        driver.settle().tap("tv_register")
        until(driver) { driver.activity is RegisterActivity }
        driver.type("edName", phone).type("edPass", "reg123").tap("cb_user_agreement")
        submit(driver)
        // enterSentCode types the code the backend sent to this number, which completes
        // registration.
        enterSentCode(driver, phone)
        until(driver) { driver.activity is IndexActivity }
        assertEquals(masked(phone), SettingUtil.getUserInfo()?.phone)
        // The settings row belongs to the logged-in mine tab, so finding it shows registration
        // landed there.
        assertTrue(driver.find("ll_settings") != null)
    }

    @Test
    fun thirdPartyLoginNeedsTheClientThenLogsInAndBindsQq() {
        val driver = openIndex()
        LoginActivity.launch(driver.activity, true)
        driver.settle().tap("cb_user_agreement").tap("iv_weixin")
        // With no WeChat test account set, authorisation fails with the client toast and nothing
        // is saved.
        until(driver) { toast() == "授权失败，请检查你的客户端是否正确安装" }
        assertNull(SettingUtil.getUserInfo())

        // The open id is built from a fresh number, so each run logs in as a new third-party user;
        // the QQ id reuses it with its own prefix.
        val openId = "wx" + freshPhone()
        ShareSDK.setTestAccount(Wechat.NAME, openId, "微信用户", "")
        ShareSDK.setTestAccount(QQ.NAME, "qq$openId", "QQ用户", "")
        try {
            driver.tap("iv_weixin")
            until(driver) { driver.activity !is LoginActivity }
            assertEquals("微信用户", SettingUtil.getUserInfo()?.nickName)
            assertEquals(3, loginType())

            // WeChat already shows as authorised because it was the login used; QQ is bound by
            // tapping its row, and the phone row opens the bind-phone screen.
            ModifyUserInfoActivity.start(driver.activity)
            driver.settle()
            assertEquals("已授权", driver.text("tv_wx"))
            driver.tap("ll_qq")
            until(driver) { driver.text("tv_qq") == "已授权" }
            driver.tap("ll_phone")
            assertTrue(driver.activity is BindPhoneNumberActivity)
        } finally {
            // Clearing both test accounts puts ShareSDK back to having no client, the state the
            // first half of this test depends on.
            ShareSDK.setTestAccount(Wechat.NAME, null, null, null)
            ShareSDK.setTestAccount(QQ.NAME, null, null, null)
        }
    }
}
