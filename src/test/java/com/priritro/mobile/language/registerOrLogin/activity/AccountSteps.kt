package com.priritro.mobile.language.registerOrLogin.activity

import android.content.Intent
import backend.TestBackend
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.device.AppDriver
import kotlin.random.Random
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment

/** Steps the account tests share: the main screen, the code popup, a fresh phone, an SMS login. */
object AccountSteps {
    /**
     * The last driver openIndex made, kept so closeAll can finish its screens.
     */
    private var driver: AppDriver? = null

    fun openIndex(): AppDriver {
        return AppDriver().also { driver = it }.launch(Intent(RuntimeEnvironment.getApplication(), IndexActivity::class.java))
    }

    /** Finishes the screens the test left open: their windows would stay on the next test's screen. */
    fun closeAll() {
        val driver = driver ?: return
        // Up to 20 passes; a pass with no activity does nothing. settle lets each finish run
        // before the next one.
        repeat(20) { driver.activity?.finish() ?: return@repeat; driver.settle() }
        // Cleared, so a later closeAll without openIndex does nothing.
        this.driver = null
    }

    /** Waits for the condition; fails with the screen when it never holds. */
    fun until(driver: AppDriver, condition: () -> Boolean) {
        if (!driver.waitUntil(condition = condition)) fail(driver.screen())
    }

    /** A phone number no other test uses, so each registration starts a new account. */
    fun freshPhone(): String = "15" + (100000000 + Random.nextInt(900000000))

    /**
     * e.g. 15123456789 becomes 151****6789.
     */
    fun masked(phone: String) = phone.take(3) + "****" + phone.takeLast(4)

    /** The submit buttons refuse a second tap within 2 s. */
    fun submit(driver: AppDriver, id: String = "btn_submit") = driver.wait(2100).tap(id)

    /** Types the code into the four-box popup one digit at a time, as a keyboard would. */
    fun enterCode(driver: AppDriver, code: String) {
        check(driver.waitUntil { driver.find("edt_input") != null }) { "no code popup:\n" + driver.screen() }
        // One type per digit, so the popup sees each character arrive separately.
        code.forEach { driver.type("edt_input", it.toString()) }
    }

    /** Waits for the code popup, then types the code the server sent to phone. */
    fun enterSentCode(driver: AppDriver, phone: String) {
        until(driver) { driver.find("edt_input") != null }
        // Read only after the popup is up, that is, after the code has been sent.
        enterCode(driver, TestBackend.server.lastSmsCode(phone))
    }

    /** Logs in (creating the account for a new phone) through LoginActivity's SMS page. */
    fun smsLogIn(driver: AppDriver, phone: String) {
        LoginActivity.launch(driver.activity, true)
        driver.settle()
        // The login page may open on the password form; switch to SMS only when the phone field is
        // absent.
        if (driver.find("edt_input_phone") == null) driver.tap("tv_sms_login")
        driver.type("edt_input_phone", phone).tap("cb_user_agreement")
        submit(driver)
        enterSentCode(driver, phone)
        // Leaving LoginActivity is the sign that the login succeeded.
        check(driver.waitUntil { driver.activity !is LoginActivity }) { "SMS login failed:\n" + driver.screen() }
    }
}

