/*
 * Controls the Android status bar: reads its height, toggles translucency, sets its colour and
 * switches icons between dark and light. setStatusMode chains three ways to do this. First a
 * Xiaomi-only MIUI path, then a Meizu window field found by reflection, then the Android M system
 * UI flag. Vendor and ROM detection reads system properties, either through the getprop command or
 * by reflection on android.os.SystemProperties. Failures there give -1, "" or false instead of
 * throwing. The object holds no state.
 */
package com.priritro.mobile.language.utils

import android.annotation.TargetApi
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import com.blankj.utilcode.util.LogUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.Properties

/**
 * @desc 状态栏相关操作
 */
object StatusBarUtil {
    /**
     * 根据资源名获取状态栏高度
     *
     * @param context 上下文
     * @return 状态栏高度
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        // Looks up the framework dimension by name; a lookup that finds nothing yields id 0 and
        // the method returns 0.
        val resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * 设置视图透明状态栏
     *
     * @param activity 当前页 Activity
     * @param isTrans  true 透明，false 着色
     */
    fun setTranslucentStatus(activity: Activity, isTrans: Boolean) {
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            val window = activity.getWindow()
            val attributes = window.getAttributes()
            if (isTrans) {
                // OR sets the translucent bit; AND with its inverse clears only that bit and
                // leaves other window flags intact.
                attributes.flags = attributes.flags or LayoutParams.FLAG_TRANSLUCENT_STATUS
            } else {
                attributes.flags = attributes.flags and LayoutParams.FLAG_TRANSLUCENT_STATUS.inv()
            }
            // The modified attributes must be written back for the window to apply them.
            window.setAttributes(attributes)
        }
    }

    /**
     * Sets white or black status bar
     *
     * @param activity current activity
     * @param isWhite  set if is white
     */
    fun setStatusMode(isWhite: Boolean, activity: Activity) {
        if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
            // setStatusBarDarkMode returns true for every Xiaomi device even if its reflection
            // failed, so the Meizu and standard fallbacks run only on other manufacturers.
            val status = setStatusBarDarkMode(isWhite, activity)
            if (!status) {
                if (!StatusBarUtil.FlymeSetStatusBarLightMode(activity.window, isWhite)) {
                    setAndroidMStatusDarkMode(isWhite, activity)
                }
            }
        }
    }

    /**
     * 得到MIUI版本号
     *
     * @return MIUI版本号
     */
    fun getMiuiVersion(): Int {
        val version = getSystemProperty("ro.miui.ui.version.name")
        if (version != null) {
            try {
                // Drops the first character of the version name, e.g. "V12" gives 12; a blank or
                // non-numeric rest falls to -1.
                return Integer.parseInt(version.substring(1))
            } catch (ignored: Exception) {
            }

        }
        return -1
    }

    /**
     * 获取系统属性
     *
     * @param propName 参数名
     * @return 参数值
     */
    private fun getSystemProperty(propName: String): String? {
        val line: String
        var input: BufferedReader? = null
        try {
            // Runs the getprop shell command and reads only the first output line; an IOException
            // returns null.
            val p = Runtime.getRuntime().exec("getprop $propName")
            input = BufferedReader(InputStreamReader(p.inputStream), 1024)
            line = input.readLine()
            input.close()
        } catch (ex: IOException) {
            return null
        } finally {
            if (input != null) {
                try {
                    input.close()
                } catch (e: IOException) {
                }

            }
        }
        return line
    }

    fun getEmuiVersion(): String {
        // Parameter types and arguments for the reflective SystemProperties.get(String) call,
        // spread into getDeclaredMethod and invoke.
        val cs = arrayOf<Class<*>>(String::class.java)
        val os = arrayOf<Any>("ro.build.version.emui")
        try {
            val SystemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = SystemPropertiesClass.getDeclaredMethod("get", *cs)
            // The method is static, so the receiver passed to invoke is ignored; an empty result
            // falls through to "".
            val version = getMethod.invoke(SystemPropertiesClass, *os) as String
            if (!TextUtils.isEmpty(version)) {
                return version
            }
        } catch (e: ClassNotFoundException) {
            LogUtils.e("EmuiVersion", " getEmuiVersion wrong, ClassNotFoundException")
        } catch (e: LinkageError) {
            LogUtils.e("EmuiVersion", " getEmuiVersion wrong, LinkageError")
        } catch (e: NoSuchMethodException) {
            LogUtils.e("EmuiVersion", " getEmuiVersion wrong, NoSuchMethodException")
        } catch (e: NullPointerException) {
            LogUtils.e("EmuiVersion", " getEmuiVersion wrong, NullPointerException")
        } catch (e: Exception) {
            LogUtils.e("EmuiVersion", " getEmuiVersion wrong")
        }

        return ""
    }

    /**
     * 修改小米设备的状态栏字体颜色
     *
     * @param dark     状态栏字体是否为深色
     * @param activity 当前页 Activity
     * @return 是否为小米设备
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun setStatusBarDarkMode(dark: Boolean, activity: Activity): Boolean {
        // Exact, case-sensitive manufacturer match.
        if (TextUtils.equals(Build.MANUFACTURER, "Xiaomi")) {
            val miuiVersion = getMiuiVersion()
            // MIUI 9 and later use the standard Android M flag; earlier versions use MIUI's own
            // extra window flags.
            if (miuiVersion >= 9) {
                setAndroidMStatusDarkMode(dark, activity)
            } else {
                val clazz = activity.window.javaClass
                try {
                    val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                    val field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                    val darkModeFlag = field.getInt(layoutParams)
                    val setExtraFlags = clazz.getMethod("setExtraFlags", Integer.TYPE, Integer.TYPE)
                    // The dark-mode flag is always the mask, and the value is the flag or 0, so
                    // only that one bit is set or cleared.
                    setExtraFlags.invoke(activity.window, if (dark) darkModeFlag else 0, darkModeFlag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return true
        }

        return false
    }

    /**
     * 设置状态栏图标为深色和魅族特定的文字风格
     * 可以用来判断是否为 Flyme 用户
     *
     * @param window 需要设置的窗口
     * @param dark       是否把状态栏文字及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    fun FlymeSetStatusBarLightMode(window: Window?, dark: Boolean): Boolean {
        var result = false
        if (window != null) {
            try {
                val lp = window.attributes
                // These fields exist only on builds that define them; anywhere else
                // getDeclaredField throws, the catch swallows it and false is returned.
                val darkFlag = WindowManager.LayoutParams::class.java
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java
                        .getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                // The flag is a static constant, so the field is read with a null receiver.
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(lp)
                if (dark) {
                    value = value or bit
                } else {
                    value = value and bit.inv()
                }
                meizuFlags.setInt(lp, value)
                // Reassigning attributes is what makes the window pick up the changed meizuFlags.
                window.attributes = lp
                result = true
            } catch (e: Exception) {

            }

        }
        return result
    }

    /**
     * 改变状态栏颜色
     *
     * @param activity  申请颜色变更的page页面
     * @param colorId color id
     */
    fun setWindowStatusBarColor(activity: Activity, colorId: Int) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = activity.window
                // statusBarColor only takes effect once the window draws system bar backgrounds.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = activity.resources.getColor(colorId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 改变状态栏颜色
     *
     * @param dialog  申请颜色变更的page页面
     * @param colorId color id
     */
    fun setWindowStatusBarColor(dialog: Dialog, colorId: Int) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = dialog.window
                // A dialog without a window throws here, and the catch below turns that into a
                // no-op.
                window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = dialog.context.resources.getColor(colorId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 设置状态栏字体图标为深色，需要 Android 6.0 以上
     *
     * @param activity 需要设置的 activity
     * @param dark       是否把状态栏字体及图标颜色设置为深色
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun setAndroidMStatusDarkMode(dark: Boolean, activity: Activity) {
        if (dark) {
            // Dark icons replace all systemUiVisibility flags with light-status-bar plus
            // layout-fullscreen; the light branch below clears only the light-status-bar bit.
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        } else {
            val window = activity.window
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    fun getMeizuFlymeOSFlag(): String {
        return getSystemProperty("ro.build.display.id", "")
    }

    private fun getSystemProperty(key: String, defaultValue: String): String {
        var value = defaultValue
        try {
            val clz = Class.forName("android.os.SystemProperties")
            val get = clz.getMethod("get", String::class.java, String::class.java)
            // SystemProperties.get(key, def) returns def for an unset key; reflection failure also
            // leaves defaultValue.
            value = get.invoke(clz, key, defaultValue) as String
        } catch (e: Exception) {

        }

        return value
    }

    /**
     * 透明状态栏并且不占位
     *
     * @param activity 当前 activity
     */
    fun setTransparentStatusBarNoSpace(activity: Activity) {
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            // Passing the flag as both value and mask sets that bit without touching other flags.
            activity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    fun getSystem(): String {
        var rom = ""
        val flymeKeyStr = "flyme"
        try {
            val prop = Properties()
            // If build.prop cannot be read, the IOException skips the Flyme check and "" is
            // returned.
            prop.load(FileInputStream(File(Environment.getRootDirectory(), "build.prop")))
            val flyme = getMeizuFlymeOSFlag()
            val flymeLowerCase = flyme.toLowerCase()
            // Any display id containing "flyme" in any letter case yields "sys_flyme"; everything
            // else yields "".
            rom = if (flymeLowerCase.contains(flymeKeyStr)) "sys_flyme" else ""
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return rom

    }
}
