/*
 * Reports which Android release the device runs and reads the EMUI version string. The three flags
 * compare SDK_INT with platform version codes on every access. emuiVersion looks up a system
 * property through reflection each time it is read and logs the outcome.
 */
package com.priritro.mobile.language.utils

import android.annotation.SuppressLint
import android.os.Build
import android.text.TextUtils
import com.blankj.utilcode.util.LogUtils

/**
 * 系统版本号Util
 *
 */
object BuildVersionUtil {

    /**
     * 手机系统版本是否为4.4或以上版本
     */
    val isKitkatVersion: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

    /**
     * 手机系统版本是否为5.0或以上版本
     */
    val isLollipopVersion: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /**
     * 手机系统版本是否为6.0或以上版本
     */
    val isMVersion: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M


    /**
     * 通过系统属性读取EMUI版本号，读取失败时返回空串
     */
    val emuiVersion: String
        @SuppressLint("PrivateApi")
        get() {
            // Starts empty so every failure path returns an empty string instead of throwing.
            var version = ""
            try {
                // SystemProperties is not public API, so it is reached by reflection; the catches
                // below cover each way the lookup can fail.
                val c = Class.forName("android.os.SystemProperties")
                val get = c
                        .getDeclaredMethod("get", *arrayOf<Class<*>>(String::class.java))
                // get is static, so the receiver passed to invoke is ignored; an absent property
                // yields an empty string.
                version = get.invoke(c,
                        *arrayOf<Any>("ro.build.version.emui")) as String
                // Only a non-empty value is logged, so devices without the property log nothing
                // here.
                if(!TextUtils.isEmpty(version)){
                    LogUtils.i("EmuiVersion","get EMUI version is:" + version)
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
            return version
        }
}
