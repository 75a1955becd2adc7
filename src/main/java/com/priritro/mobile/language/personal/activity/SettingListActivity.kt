/*
 * Builds the settings screen: version label, cache size, update badge, a logout entry shown only
 * to logged-in users, and links to other pages. onClick sends each row to a local action. Logout
 * and update checks are posted through HttpUtil to one handler: what 1 is the logout result, what
 * 2 the upgrade result, and what 0 only clears the logout spinner. The "isUpdate" cache key links
 * the steps: it is written when the server reports an update and read by updateBadge in onCreate.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.CacheDoubleStaticUtils
import com.blankj.utilcode.util.FileUtils
import com.bumptech.glide.Glide
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.event.HasUpdateEvent
import com.priritro.mobile.language.base.event.LoginEvent
import com.priritro.mobile.language.utils.DataCleanManager
import com.priritro.mobile.language.utils.GeneralUtils
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.utils.UpdateManager
import com.priritro.mobile.language.view.DoubleChoiceDialogFragment
import com.priritro.mobile.language.view.LoadingNormalDialogFragment
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.xutils.http.RequestParams

/**
 * 设置列表页面
 * */
@SuppressLint("WrongConstant")
class SettingListActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {
    /**
     * Used only by the logout flow. checkUpgrade never shows it.
     */
    private var loadingDialog: LoadingNormalDialogFragment? = null

    /**
     * Branches on the what value given to HttpUtil.sendPost. Only what 2 parses the response body.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    showLogoutLoading(false)
                }
                1 -> {
                    // The logout branch does not read msg.obj. Any what 1 message clears the
                    // stored user, posts LoginEvent(2) and closes the screen.
                    showLogoutLoading(false)
                    ToastUtil.showShort("已退出登录")
                    SettingUtil.clearUserInfo()
                    EventBus.getDefault().post(LoginEvent(2))
                    finish()
                }
                2 -> {
                    val pathStore = PathStore(msg.obj.toString())
                    if (pathStore.returnCode == "0000") {
                        // A non-empty pojoMap means an update exists. A null or empty map means
                        // the app is up to date.
                        val map: Map<Any?, Any?>? = pathStore.pojoMap
                        if (map != null && map.isNotEmpty()) {
                            // The badge on this screen is only recomputed in onCreate, so it
                            // changes the next time the screen opens.
                            CacheDoubleStaticUtils.put("isUpdate", "1")
                            EventBus.getDefault().post(HasUpdateEvent())
                            val upgradeDesc = map["upgradeDesc"]?.toString() ?: ""
                            val downUrl = map["downUrl"]?.toString() ?: ""
                            // Parsed from the value's string form, for example "1" becomes 1. It
                            // falls back to 0 when the key is missing.
                            val upgradeType = map["upgradeType"]?.let {
                                Integer.parseInt(it.toString())
                            } ?: 0
                            UpdateManager(this@SettingListActivity, downUrl, upgradeDesc, upgradeType)
                        } else {
                            ToastUtil.showShort("当前已是最新版本")
                        }
                    } else {
                        // Any non-success return code gets the generic error toast.
                        ToastUtil.showShort(R.string.hz_tip_error1)
                    }
                }
            }
        }
    }

    /**
     * The label refreshes only when DataCleanManager.clearCache returns true. The 500 ms delay
     * goes through the same handler as the network replies. A false result leaves the label
     * unchanged and shows no message.
     */
    private fun clearCache() {
        if (DataCleanManager.clearCache()) {
            try {
                handler.postDelayed({
                    updateCacheSize()
                }, 500)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Measures only cacheDir, while initViews adds up three directories, so the total can change
     * after a refresh.
     */
    private fun updateCacheSize() {
        findViewById<TextView>(R.id.tv_cache).text = DataCleanManager.getCacheSize(cacheDir)
    }

    /**
     * Views are set up first because updateBadge and the listeners look up views in this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_list)
        initViews()
        setClickListeners()
        updateBadge()
    }

    @SuppressLint("WrongConstant")
    private fun initViews() {
        findViewById<TextView>(R.id.titleTt).text = "设置"
        val userInfo = SettingUtil.getUserInfo()
        // A null userInfo or an empty token both hide the logout entry.
        if (TextUtils.isEmpty(userInfo?.token)) {
            findViewById<TextView>(R.id.tv_login_out).visibility = View.GONE
        }
        showVersionName()
        try {
            // Adds the photo temp folder, Glide's photo cache and cacheDir. If this throws, the
            // label keeps its layout text.
            val totalSize = FileUtils.getLength(File(GlobalUtil.photoTempPath)) +
                    FileUtils.getLength(Glide.getPhotoCacheDir(this)) +
                    FileUtils.getLength(cacheDir)
            val formattedSize = DataCleanManager.getFormatSize(totalSize)
            findViewById<TextView>(R.id.tv_cache).text = formattedSize
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the manifest channel and versionCode. The reply arrives as what 2.
     */
    private fun checkUpgrade() {
        val packageManager = applicationContext.packageManager
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        // Reads the "channelNo" meta-data entry, defaulting to 0 when the key is absent.
        val channelNo = info.metaData.getInt("channelNo", 0)

        val pathStore = PathStore()
        pathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
        pathStore.putPojoValue("channelNo", channelNo)
        pathStore.putPojoValue("versionNo", packageInfo.versionCode)
        val params = RequestParams()
        params.addBodyParameter("json", pathStore.toJson())
        HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/upgrade/checkUpgrade", handler, 2, true)
    }

    /**
     * The reply arrives as what 1 and transport failure as what 0, so both clear the spinner. An
     * exception while building the request hides it here instead.
     */
    private fun requestLogout() {
        try {
            showLogoutLoading(true)
            val pathStore = PathStore()
            val info = SettingUtil.getUserInfo()
            pathStore.putPojoValue("token", info?.token)
            pathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            val params = RequestParams()
            params.addBodyParameter("json", pathStore.toJson())
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/user/logout", handler, 1)
        } catch (e: Exception) {
            e.printStackTrace()
            showLogoutLoading(false)
        }
    }

    private fun setClickListeners() {
        findViewById<TextView>(R.id.tv_login_out).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_about_us).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_version).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_cache).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_agreement_description).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_privacy_policy).setOnClickListener(this)
    }

    private fun showVersionName() {
        try {
            val versionName = packageManager.getPackageInfo(packageName, 0).versionName
            // A versionName of "1.2.0" gives "当前版本1.2.0". A NameNotFoundException leaves the label
            // as in the layout.
            findViewById<TextView>(R.id.tv_version).text = String.format("当前版本%s", versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    @SuppressLint("WrongConstant")
    private fun updateBadge() {
        // Any non-empty cached value shows the badge. The checkUpgrade path only ever writes "1".
        val isUpdate = CacheDoubleStaticUtils.getString("isUpdate", "")
        if (TextUtils.isEmpty(isUpdate)) {
            findViewById<View>(R.id.v_badge).visibility = View.GONE
        } else {
            findViewById<View>(R.id.v_badge).visibility = View.VISIBLE
        }
    }

    private fun showLogoutLoading(show: Boolean) {
        if (show) {
            if (loadingDialog == null) {
                loadingDialog = LoadingNormalDialogFragment(true)
                loadingDialog?.setContent("退出中...")
            }
            // The tag is this activity's localClassName, and the dialog instance is reused across
            // shows.
            loadingDialog?.show(supportFragmentManager, localClassName)
        } else {
            loadingDialog?.dismiss()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_login_out -> {
                // The logout request is sent only if the user confirms the dialog.
                val dialog = DoubleChoiceDialogFragment({ requestLogout() }, "确定退出登录?", "确定")
                dialog.show(supportFragmentManager, "LogoutDialog")
            }
            R.id.ll_about_us -> AboutUsActivity.start(this)
            R.id.ll_version -> checkUpgrade()
            R.id.ll_cache -> clearCache()
            R.id.ll_agreement_description -> GeneralUtils.gotoUserProtocolActivity(this, v)
            R.id.ll_privacy_policy -> GeneralUtils.gotoPrivacyProtocolActivity(this, v)
        }
    }

    companion object {
        fun start(context: Context?) {
            // A null context makes the safe call skip the launch.
            context?.startActivity(Intent(context, SettingListActivity::class.java))
        }
    }
}
