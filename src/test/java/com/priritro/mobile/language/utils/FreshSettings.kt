package com.priritro.mobile.language.utils

import com.blankj.utilcode.util.SPUtils

/**
 * Static state that outlives a test's application: SPUtils keeps each store's SharedPreferences
 * in a static map, bound to the first test's application, so SettingUtil would read a stale
 * store; GlobalUtil.isFastClick keeps the last click time of a clock that starts again each test.
 */
object FreshSettings {
    fun forget() {
        (SPUtils::class.java.getDeclaredField("SP_UTILS_MAP").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        GlobalUtil::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
    }
}
