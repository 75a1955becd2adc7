/*
 * Gathers app-wide helpers: a storage permission gate, resource lookups through the application
 * context, a touch test for hiding the keyboard, opening the agreement pages, and two dialogs
 * built on DoubleChoiceDialogFragment. applyExternalStoragePower drives the permission flow. If
 * both storage permissions are granted, it runs the callback at once. Otherwise it shows a
 * non-cancelable single-button dialog, requests the permissions when that button is pressed, and
 * on denial shows the settings dialog. Both dialogs attach to the activity that ActivityUtils
 * reports as topmost.
 */
package com.priritro.mobile.language.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ResourceUtils
import com.blankj.utilcode.util.ServiceUtils
import com.priritro.mobile.language.base.Html5Activity
import com.priritro.mobile.language.base.MyApplication
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment

/**
 * 工具类
 */
object GeneralUtils {
    /**
     * 判断权限
     */
    fun applyExternalStoragePower(permissionsTips: String?, resultUnit: () -> Unit) {
        // Both read and write storage permissions must be granted to skip the dialog; if either is
        // missing, the request asks for both.
        if (!PermissionUtils.isGranted(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            showSingleDialog("权限申请", permissionsTips, "确定", false) {
                PermissionUtils.permission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                    .callback(object : PermissionUtils.SimpleCallback {
                        override fun onGranted() {
                            resultUnit.invoke()
                        }

                        override fun onDenied() {
                            // On denial the dialog offers a jump to system settings, and
                            // cancelling it finishes the top activity.
                            showPermissionDialog(permissionsTips)
                        }
                    })
                    .request()
            }
        } else {
            resultUnit.invoke()
        }
    }

    /**
     * 通过id获取颜色
     */
    fun getColors(id: Int): Int {
        ResourceUtils.getColorIdByName("")
        return MyApplication.context.resources.getColor(id)
    }

    /**
     * 通过id获取dimens
     */
    fun getDimens(id: Int): Int {
        return MyApplication.context.resources.getDimensionPixelSize(
            id
        )
    }

    /**
     * 通过id获取drawable
     */
    fun getDrawables(id: Int): Drawable {
        // A drawable that cannot be loaded yields an empty ColorDrawable, so callers get a
        // non-null value.
        return ResourcesCompat.getDrawable(
            MyApplication.context.resources,
            id,
            null
        ) ?: ColorDrawable()
    }

    /**
     * 通过id获取strings
     */
    fun getString(id: Int): String {
        return MyApplication.context.resources.getString(id)
    }

    /**
     * 是否需要隐藏软键盘
     */
    fun isShouldHideKeyboard(v: View?, event: MotionEvent): Boolean {
        if (v is EditText) {
            val location = intArrayOf(0, 0)
            v.getLocationOnScreen(location)
            val left = location[0]
            val top = location[1]
            val bottom = top + v.getHeight()
            val right = left + v.getWidth()
            // Both sides use screen coordinates (getLocationOnScreen and rawX/rawY) with strict
            // bounds, so a touch exactly on an edge counts as outside and returns true.
            if (event.rawX > left && event.rawX < right && event.rawY > top && event.rawY < bottom) {
                // 点击EditText的事件，忽略它。
                return false
            } else {
                return true
            }
        }
        // 如果焦点不是EditText则忽略
        return false
    }

    // 开启Service
    fun startService(context: Context?, intent: Intent) {
        ServiceUtils.startService(intent)
    }

    // 用户服务协议
    fun gotoUserProtocolActivity(context: Context?, view: View? = null) {
        if (context == null) return
        Html5Activity.start(
            context,
            "http://www.company.example/UploadSoft/user%20agreement.html",
            "《用户服务协议》"
        )
    }

    // 隐私政策
    fun gotoPrivacyProtocolActivity(context: Context?, view: View? = null) {
        if (context == null) return
        Html5Activity.start(
            context,
            "http://www.company.example/UploadSoft/privacyProtocol.html",
            "《隐私政策》"
        )
    }

    /**
     * 显示单选dialog，点击可以往下继续走
     */
    fun showSingleDialog(
        title: String = "温馨提示", permissionsTips: String?, btnText: String = "我知道了",
        cancelAble: Boolean = true,
        itemClick: () -> Unit
    ) {
        // Pressing the button runs itemClick, and a null permissionsTips is shown as an empty
        // message.
        DoubleChoiceDialogFragment(
            {
                itemClick.invoke()
            },
            permissionsTips ?: "", btnText, title
        ).apply {
            // The fragment's own cancelable flag and the dialog's setCancelAble both receive
            // cancelAble.
            setCancelable(cancelAble)
            setCancelAble(cancelAble)
            setSingleDialog(true)
        }.show((ActivityUtils.getTopActivity() as FragmentActivity).supportFragmentManager, "permissionTipsOne")
    }

    fun showPermissionDialog(permissionsTips: String?) {
        val activity = ActivityUtils.getTopActivity()
        // The dialog is shown only when the top activity is a FragmentActivity; otherwise nothing
        // happens.
        if (activity is FragmentActivity) {
            DoubleChoiceDialogFragment(
                {
                    PermissionUtil.jumpToSetting(activity)
                },
                permissionsTips ?: "", "去设置"
            ).apply {
                setCancelClick {
                    activity.finish()
                }
                setCancelAble(false)
            }.show(activity.supportFragmentManager, "WelcomeActivity")
        }
    }

}
