package com.priritro.mobile.language.personal.activity

import android.content.Intent
import android.view.View
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.device.AppDriver
import com.priritro.mobile.language.device.TestUser
import com.priritro.mobile.language.registerOrLogin.activity.LoginActivity
import com.priritro.mobile.language.utils.SettingUtil
import org.robolectric.RuntimeEnvironment

/** The personal lists are rows of the Mine tab; without a login a row first opens the login screen. */
object MineSteps {

    /** Opens the Mine tab, taps the row, logs the demo user in and comes back to the tab; then tap the row. */
    fun logInFromMine(row: String): AppDriver {
        val driver = AppDriver()
        // Runs before launch, so every window listed then belongs to an earlier test.
        dropEarlierWindows(driver)
        driver.launch(Intent(RuntimeEnvironment.getApplication(), IndexActivity::class.java))
        driver.tap("ll_personal_center").tap(row)
        // The row opens the login screen only when no user is logged in; otherwise the tab stays
        // on top.
        if (driver.activity is LoginActivity) {
            driver.type("edName", TestUser.PHONE).type("edPass", TestUser.PASSWORD).tap("cb_user_agreement")
            driver.wait(2100).tap("btn_submit") // the submit button refuses taps 2 s apart
        } else {
            driver.back() // an earlier test of this JVM left the user logged in (the app keeps it in memory)
        }
        // Both must hold: a non-empty stored token and the tab back on top. Fails with the screen
        // dump otherwise.
        check(driver.waitUntil { SettingUtil.getUserInfo()?.token?.isNotEmpty() == true && driver.activity is IndexActivity }) {
            "the demo user could not log in:\n" + driver.screen()
        }
        return driver
    }

    // Robolectric keeps the windows of the activities earlier tests left open; they would take this test's taps and Back.
    private fun dropEarlierWindows(driver: AppDriver) {
        // WindowManagerGlobal is a hidden platform class, so it is reached by reflection.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        // removeView(view, true) removes the window at once instead of after the next frame.
        val remove = global.getMethod("removeView", View::class.java, Boolean::class.javaPrimitiveType)
        driver.windows().forEach { remove.invoke(instance, it, true) }
    }
}
