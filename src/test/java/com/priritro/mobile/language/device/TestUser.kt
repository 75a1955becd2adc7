package com.priritro.mobile.language.device

import android.content.Intent
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.registerOrLogin.activity.LoginActivity
import com.priritro.mobile.language.utils.SettingUtil

/** The stand-in server's demo account (stubs/server/data/seed.json), logged in through the app's own login screen. */
object TestUser {
    const val PHONE = "13800000000"
    const val PASSWORD = "abc123"

    fun logIn(driver: AppDriver) {
        // the app opens its login screen from one of its screens
        if (driver.activity == null) driver.launch(Intent(driver.app, IndexActivity::class.java))
        // The app's login screen opens on top of whichever of the app's screens is current.
        LoginActivity.launch(driver.activity, true)
        driver.settle()
        driver.type("edName", PHONE).type("edPass", PASSWORD).tap("cb_user_agreement").tap("btn_submit")
        // Login counts only once a token is saved and the login screen has gone; on failure the
        // message carries the screen.
        check(driver.waitUntil { SettingUtil.getUserInfo()?.token?.isNotEmpty() == true && driver.activity !is LoginActivity }) {
            "the demo user could not log in:\n" + driver.screen()
        }
    }
}
