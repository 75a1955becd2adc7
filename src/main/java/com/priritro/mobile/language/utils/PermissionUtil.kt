/*
 * Checks runtime permissions and asks the system for any that are missing, casting the given
 * Context to Activity whenever it must make a request. Below API 23 (M) every check is skipped;
 * the single-permission helpers then return true and the request helpers do nothing. The user's
 * answer comes back through the Activity's onRequestPermissionsResult with the request code passed
 * here, not through these methods. A false return only means a request was launched.
 */
package com.priritro.mobile.language.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtil {

    /**
     * Only permission() calls this, and only when both of its permissions are already granted.
     */
    interface PermissionListener {
        /***
         * 所有权限访问通过
         */
        fun onAllPermissionsGranted()
    }

    /**
     * Returns true when camera access is already granted or the device is below M. Otherwise it
     * asks for camera access and returns false.
     */
    fun getCameraPermission(context: Context, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.CAMERA), requestCode
            )
            return false
        }
        return true
    }

    /**
     * Only coarse location is checked and requested here; the return value works as in
     * getCameraPermission.
     */
    fun getLocationPermission(context: Context, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                requestCode
            )
            return false
        }
        return true
    }

    /**
     * There is no return value, so the caller learns the result only from the request code.
     * Calling context.checkSelfPermission directly is possible because the M check comes first.
     */
    fun getPermission(context: Context, permission: String, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(permission), requestCode
            )
        }
    }

    /**
     * This launches a separate request for each missing permission, using the code at the same
     * position. requestCodes must be at least as long as permissions, or the lookup throws when it
     * reaches a missing permission past its end.
     */
    fun getPermissions(context: Context, permissions: Array<String>, requestCodes: IntArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (i in permissions.indices) {
                if (context.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        arrayOf(permissions[i]),
                        requestCodes[i]
                    )
                }
            }
        }
    }

    /**
     * Same as getCameraPermission but for RECORD_AUDIO.
     */
    fun getRecordAudioPermission(context: Context, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.RECORD_AUDIO), requestCode
            )
            return false
        }
        return true
    }

    /**
     * 跳转到权限设置方法
     */
    fun jumpToSetting(context: Context) {
        // The package: URI opens this app's system details page, where the user can change
        // permissions that were denied.
        val packageURI = Uri.parse("package:${context.packageName}")
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
        context.startActivity(intent)
    }


    /***
     * 用户动态权限申请
     */
    fun permission(context: Activity, changedListener: PermissionListener?) {
        // Below M the listener is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val mPermissionList = ArrayList<String>()
            if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
                mPermissionList.add("android.permission.WRITE_EXTERNAL_STORAGE")
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED)
                mPermissionList.add("android.permission.READ_PHONE_STATE")
            // Only the first missing permission is requested, always with code 1. For example, if
            // both are missing, the first call asks for storage, a second call asks for phone
            // state, and a third call, with both granted, fires the listener.
            if (mPermissionList.isNotEmpty()) {
                //权限未授权，申请权限
                ActivityCompat.requestPermissions(context, arrayOf(mPermissionList[0]), 1)
            } else {
                //权限ok,下一步
                changedListener?.onAllPermissionsGranted()
            }
        }
    }
}
