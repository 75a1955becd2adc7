/*
 * Gates entry into the app. On a launch with no stored agreement it shows a user-agreement dialog;
 * onString finishes and exits the app, while onCode stores the agreement and, from API 23, shows a
 * permission explanation before requesting storage and phone-state permissions. Launches after the
 * agreement has been stored skip the explanation and go straight to enterApp. enterApp clears a
 * cached "isUpdate" entry, moves the old download folder once, starts IndexActivity and finishes
 * this screen a second later through a Handler whose posts are cleared in onDestroy.
 */
package com.priritro.mobile.language.welcome.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.CacheDoubleStaticUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPStaticUtils
import com.blankj.utilcode.util.SPUtils
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.BaseActivity
import com.priritro.mobile.language.base.listener.IntListener
import com.priritro.mobile.language.base.listener.StringListener
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.PermissionUtil
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import com.priritro.mobile.language.view.UserAgreementTipsDialog
import com.mob.MobSDK
import java.io.File

class WelcomeActivity : BaseActivity(), StringListener, IntListener {

    private var agreementDialog: UserAgreementTipsDialog? = null

    /**
     * Exits the whole app whatever string is passed.
     */
    override fun onString(s: String) {
        finish()
        AppUtils.exitApp()
    }

    override fun onCode(code: Int) {
        // Saved before permissions are asked, so a later launch skips the agreement and calls
        // checkPermissions(false).
        SPUtils.getInstance().put("agreeToTheAgreement", true)
        checkPermissions(true)
    }

    private fun checkPermissions(first: Boolean) {
        // Runs on every path, later launches included, before any branching.
        submitPrivacyPolicyGrant()
        // Below API 23 there are no runtime permissions, so the app is entered directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // first is true only on the launch where the agreement was just accepted; later
            // launches never show this dialog.
            if (first) {
                val dialogFragment = DoubleChoiceDialogFragment(
                    { requestStartupPermissions() },
                    "1.应用需要在您的设备储存数据，向您请求储存空间权限\n 2.应用需要读取设备序列号作为用户唯一标识身份，向您请求读取手机信息权限",
                    "我知道了",
                    "为了完整体验我们提供的服务与及提高应用的稳定性，我们现在将向您请求以下手机权限"
                )
                // Both the DialogFragment flag and the dialog's own setter are turned off, so the
                // button that calls requestStartupPermissions is the only way on.
                dialogFragment.isCancelable = false
                dialogFragment.setCancelAble(false)
                dialogFragment.setSingleDialog(true)
                dialogFragment.show(supportFragmentManager, "permissionTips")
            } else {
                enterApp()
            }
        } else {
            enterApp()
        }
    }

    @SuppressLint("HandlerLeak")
    private var handler: Handler? = WelcomeHandler()

    private class WelcomeHandler : Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The system sets this flag when an existing task is brought forward instead of this
        // activity being started fresh, so the welcome screen closes at once.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        setSwipeEnabled(false)
        setTranslucentStatusBar()
        setContentView(R.layout.activity_welcome)
        if (!SPUtils.getInstance().getBoolean("agreeToTheAgreement", false)) {
            showUserAgreement()
        } else {
            checkPermissions(false)
        }
    }

    private val permissionListener = object : PermissionUtil.PermissionListener {
        override fun onAllPermissionsGranted() {
            enterApp()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending finish post, so no callback runs against a destroyed activity.
        handler?.removeCallbacksAndMessages(null)
    }

    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN_MR1..Build.VERSION_CODES.JELLY_BEAN_MR2) {
            val decorView = window.decorView
            val uiOptions = View.GONE
            decorView.systemUiVisibility = uiOptions
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val decorView = window.decorView
            // Sticky immersive mode hides the status and navigation bars; a swipe shows them only
            // briefly.
            val uiOptions =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            decorView.systemUiVisibility = uiOptions
        }
    }

    private fun enterApp() {
        // Removed on each entry into the app.
        CacheDoubleStaticUtils.remove("isUpdate")
        migrateDownloadDir()
        startActivity(Intent(this@WelcomeActivity, IndexActivity::class.java))
        // Finish waits one second after IndexActivity is started; if this activity is destroyed
        // sooner, onDestroy drops the post.
        handler?.postDelayed({ finish() }, 1000)
    }

    private fun migrateDownloadDir() {
        // "isFirst" defaults to true, so the move is tried only on the first enterApp; the flag is
        // cleared even when storage permission is missing, so the move is not tried again later.
        val firstStart = SPStaticUtils.getBoolean("isFirst", true)
        if (!firstStart) return
        if (PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            FileUtils.moveDir(
                File(GlobalUtil.DOWNLOAD_DB_SAVE_PATH_OLD),
                File(GlobalUtil.DOWNLOAD_DB_SAVE_PATH)
            ) { srcDir, destDir -> false }
        }
        SPStaticUtils.put("isFirst", false)
    }

    /**
     * Empty body without a super call, so Back does nothing during the agreement and permission
     * steps.
     */
    override fun onBackPressed() {

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each of the two permissions is checked on its own: a denial opens the settings-or-exit
        // dialog, a grant hands over to PermissionUtil.permission, whose listener calls enterApp.
        for (index in permissions.indices) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE == permissions[index]) {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    showPermissionDeniedDialog("在设置-应用-权限中开启存储空间权限，未获得授权会导致APP闪退！")
                } else {
                    PermissionUtil.permission(this, permissionListener)
                }
            }
            if (Manifest.permission.READ_PHONE_STATE == permissions[index]) {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    showPermissionDeniedDialog("在设置-应用-权限中开启获取手机信息权限，未获得授权会导致APP闪退！")
                } else {
                    PermissionUtil.permission(this, permissionListener)
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on each focus gain, since the immersive flags can be cleared while the window
        // is unfocused.
        if (hasFocus) {
            hideSystemUi()
        }
    }

    /**
     * 提交隐私协议
     */
    private fun submitPrivacyPolicyGrant() {
        // A null callback means the outcome of the submission is not observed.
        MobSDK.submitPolicyGrantResult(true, null)
    }

    private fun requestStartupPermissions() {
        // onGranted and onDenied both call enterApp, so the app opens even when these permissions
        // are refused here.
        PermissionUtils.permission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
        )
            .callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    enterApp()
                }

                override fun onDenied() {
                    enterApp()
                }
            }).request()
    }

    /**
     * 将手机沉浸式的样式
     */
    private fun setTranslucentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the layout draw behind a translucent status bar.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
    }

    private fun showUserAgreement() {
        // The first call creates and shows the dialog; later calls dismiss and show the same
        // instance again.
        if (agreementDialog == null) {
            agreementDialog =
                UserAgreementTipsDialog.getInstance(false, "温馨提示")
            agreementDialog?.show(supportFragmentManager, "UserAgreement")
        } else {
            agreementDialog?.dismiss()
            agreementDialog?.show(supportFragmentManager, "UserAgreement")
        }
    }

    private fun showPermissionDeniedDialog(msg: String) {
        // Confirm opens the app's settings page and then ends the process; cancel also ends it,
        // and the dialog cannot be dismissed otherwise.
        val centerDialog = DoubleChoiceDialogFragment(
            {
                PermissionUtil.jumpToSetting(this@WelcomeActivity)
                System.exit(0)
            },
            msg,
            "去设置"
        )
        centerDialog.setCancelClick {
            System.exit(0)
        }
        centerDialog.setCancelAble(false)
        centerDialog.show(supportFragmentManager, "WelcomeActivity")
    }

}
