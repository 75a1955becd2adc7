/*
 * Application entry point that returns early in LeakCanary's analyzer process. Otherwise it
 * publishes itself and its context through static properties, sets up utility, xUtils, logging and
 * refresh-layout libraries, and attempts a token login. The login result arrives as message 4 on
 * messageHandler, which stores or clears the saved user info by return code. It also toasts when
 * the app moves to the background and forwards memory callbacks to Glide.
 */
package com.priritro.mobile.language.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.widget.Toast
import androidx.multidex.MultiDex
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.CrashUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ProcessUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.audio.service.AudioPlayService
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.LoginUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.squareup.leakcanary.LeakCanary
import org.xutils.x

class MyApplication : Application() {
    /**
     * The no-argument Handler binds to the creating thread's looper, which is the main thread here
     * because the Application is created there.
     */
    private val messageHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // 4: token登录结果的消息标识
            if (msg.what == 4) {
                handleTokenCheck(msg.obj.toString())
            }
        }
    }

    /*处理token检验*/
    private fun handleTokenCheck(json: String) {
        val pathStore = PathStore(json)
        // Only the return code "0000" saves the parsed pojoMap. Any other code clears the stored
        // user info.
        if ("0000" == pathStore.returnCode) {
            SettingUtil.saveUserInfo(pathStore.pojoMap)
        } else {
            SettingUtil.clearUserInfo()
            LogUtils.e("checkToken:失败")
        }
    }

    /*初始化一些间接工具*/
    private fun initComponents() {
        TwinklingRefreshLayout.setDefaultHeader("com.priritro.mobile.language.view.MProgressRefreshView")
        TwinklingRefreshLayout.setDefaultFooter("com.priritro.mobile.language.view.MBottomLoaderView")
        // initUtils runs before autoLogin and registerAppStatusListener because Utils.init gives
        // the utilcode helpers they use their application context.
        initUtils()
        initXUtils()
        autoLogin()
        registerAppStatusListener()
    }

    /*初始化utils工具*/
    private fun initUtils() {
        Utils.init(this)
        CrashUtils.init(GlobalUtil.crashPath)
        // Logging is switched off, so the LogUtils calls in this class print nothing.
        LogUtils.getConfig().setGlobalTag("language").setLogSwitch(false).setSingleTagSwitch(false)
    }

    /*初始化xUtils*/
    private fun initXUtils() {
        x.Ext.init(this)
        x.Ext.setDebug(false)
    }

    /*返回true时跳过后续初始化*/
    private fun installLeakCanary(): Boolean {
        return if (LeakCanary.isInAnalyzerProcess(this)) {
            true
        } else {
            LeakCanary.install(this)
            false
        }
    }

    /*注册app进程监听*/
    private fun registerAppStatusListener() {
        AppUtils.registerAppStatusChangedListener(AppStatusListener())
    }

    /*自动登录*/
    private fun autoLogin() {
        val userInfo = SettingUtil.getUserInfo() ?: return
        if (null == userInfo.token) return
        // Requires a stored user with a non-null token, and logs in only from the main process.
        // The 4 here must match the check in messageHandler.
        if (ProcessUtils.isMainProcess())
            LoginUtil.tokenLogin(messageHandler, 4)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can load.
        MultiDex.install(this)
    }

    /*向音频播放服务发送广播*/
    fun sendAudioBroadcast(context: Context) {
        val intent = Intent()
        intent.action = AudioPlayService.ACTION_NOTIFICATION
        intent.putExtra(AudioPlayService.ACTION_NOTIFICATION, AudioPlayService.CODE_STOP)
        context.sendBroadcast(intent)
    }

    /**
     * app and context are lateinit. Reading them when the LeakCanary check returned early throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate() {
        super.onCreate()
        if (installLeakCanary()) return
        context = applicationContext
        app = this
        initComponents()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Glide drops its memory cache on low memory, and on trim callbacks it trims according to
        // the given level.
        Glide.get(this).clearMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Glide.get(this).trimMemory(level)
    }

    internal class AppStatusListener : Utils.OnAppStatusChangedListener {
        override fun onForeground(activity: Activity) {
            LogUtils.i("APP onForeground")
        }

        override fun onBackground(activity: Activity) {
            val activityCount = ActivityUtils.getActivityList().size
            val appName = AppUtils.getAppName()
            // With more than one activity, the toast goes through the application context. With
            // one, it is shown only while the top activity is neither finishing nor destroyed.
            if (activityCount > 1) {
                Toast.makeText(activity.application, "${appName}已经切换到后台", Toast.LENGTH_SHORT).show()
            } else {
                val topActivity = ActivityUtils.getTopActivity()
                if (null != topActivity && !topActivity.isFinishing && !topActivity.isDestroyed)
                    ToastUtils.showShort("${appName}已经切换到后台")
            }
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var app: MyApplication
            private set

        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
            private set

        fun getInstance(): MyApplication = app
    }
}
