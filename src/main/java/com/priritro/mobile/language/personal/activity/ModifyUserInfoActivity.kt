/*
 * Shows the signed-in user's avatar, nickname, QQ, WeChat, phone and password state, and routes
 * taps to the screens or authorisation flows that change them. showUserInfo reads the stored user
 * info and fills the views. It runs in onCreate, again after a bind reply, and whenever a
 * ModifyUserInfoEvent arrives over EventBus; the activity registers for EventBus in onCreate and
 * unregisters in onDestroy. Tapping QQ or WeChat while its label reads "未授权" starts third-party
 * authorisation through LoginUtil. The returned user id is posted to the bind endpoint. The
 * handler then records the platform, shows a snackbar and refreshes the views, or opens the login
 * popup when the code equals PathStore.CODE_THREE.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SnackbarUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.event.ModifyUserInfoEvent
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ImageLoaderUtil
import com.priritro.mobile.language.utils.LoginUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.CircularImageView
import com.priritro.mobile.language.view.LoadingNormalDialogFragment
import com.priritro.mobile.language.view.LoginPopupWindow
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.xutils.http.RequestParams
import java.util.HashMap

class ModifyUserInfoActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {
    private var loadingDialog: LoadingNormalDialogFragment? = null
    /**
     * Replaced with a new listener on each authorisation request.
     */
    private var platformListener: PlatformActionListener? = null
    /**
     * Set by requestThirdPartyAuth and read later by quickBind and the reply handler, so it must
     * be assigned before the bind request goes out. It keeps the last requested type afterwards.
     */
    private var thirdType: String? = null

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        // Message code 0 shows a network error toast. Code 1 parses the bind reply from obj and
        // picks one of three outcomes by its return code.
        override fun handleMessage(msg: Message) {
            toggleLoading(false)
            when (msg.what) {
                0 -> ToastUtil.showShort(R.string.network_exception)
                1 -> {
                    val pathStore = PathStore(msg.obj.toString())
                    toggleLoading(false)
                    if ("0000" == pathStore.getReturnCode()) {
                        // thirdType is null only if no authorisation was requested in this
                        // activity; in that case nothing is written to the userInfo preferences.
                        if (!TextUtils.isEmpty(thirdType)) {
                            SPUtils.getInstance("userInfo")
                                .put(thirdType!!, "已授权")
                        }
                        SnackbarUtils.with(findViewById<LinearLayout>(R.id.ll_wx)).setMessage("第三方账号绑定成功!")
                            .setDuration(2000).showSuccess()
                        showUserInfo()
                    } else if (PathStore.CODE_THREE == pathStore.getReturnCode()) {
                        LoginPopupWindow(false, true)
                            .show(supportFragmentManager, "loginDialog")
                    } else {
                        ToastUtil.showShort(pathStore.getReturnNote())
                    }
                }
            }

        }
    }

    /**
     * 进行三方授权
     */
    private fun requestThirdPartyAuth(thirdType: String) {
        // Stored before the SDK call because the callbacks, quickBind and the reply handler all
        // read it later.
        this.thirdType= thirdType
        toggleLoading(true)
        loadingDialog?.setContent("拉取授权中,请稍候...")
        platformListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform, action: Int, data: HashMap<String, Any>) {
                // Only the user-info action leads to binding; completions for other actions are
                // ignored.
                if (action == Platform.ACTION_USER_INFOR) {
                    // Dialog updates are posted to the handler so they run on the thread that owns
                    // it. quickBind only builds and sends the request.
                    handler.post {
                        loadingDialog?.setContent("绑定中,请稍候...")
                    }
                    // The platform's stored userId is sent to the server as openId.
                    quickBind(platform.db.userId)
                }
            }

            override fun onError(platform: Platform, action: Int, t: Throwable) {
                handler.post {
                    toggleLoading(false)
                }
                (t as java.lang.Throwable).printStackTrace()
                ToastUtil.showLong("授权失败，请检查你的客户端是否正确安装")
            }

            override fun onCancel(platform: Platform, action: Int) {
                ToastUtil.showShort("取消授权")
                toggleLoading(false)
            }
        }
        // thirdType is passed through as the platform name, which is "qq" or "weixin" when it
        // comes from onClick.
        LoginUtil.thirdPartyLogin(applicationContext, thirdType, platformListener!!)
    }

    @SuppressLint("WrongConstant")
    private fun showUserInfo() {
        // Returns without touching any view when no user info is stored, leaving the layout's
        // defaults in place.
        val userInfo = SettingUtil.getUserInfo() ?: return
        findViewById<CircularImageView>(R.id.iv_photo).setBorderWidth(0)
        ImageLoaderUtil.showImageViewNoDefault(
            this,
            userInfo.face,
            findViewById<CircularImageView>(R.id.iv_photo)
        )
        findViewById<TextView>(R.id.tv_userName).text=userInfo.nickName
        findViewById<TextView>(R.id.tv_nickName).text=userInfo.nickName
        findViewById<TextView>(R.id.tv_qq).text=userInfo.qq
        findViewById<TextView>(R.id.tv_wx).text=userInfo.weixin
        val phone = userInfo.phone
        // Without a phone the state label gets no click listener, so only the ll_phone row reacts.
        // With a phone, both the label and the row open ModifyPhoneActivity.
        if (TextUtils.isEmpty(phone)) {
            findViewById<TextView>(R.id.tv_phone_state).text="未绑定"
        } else {
            findViewById<TextView>(R.id.tv_phone_state).text="换绑手机"
            findViewById<TextView>(R.id.tv_phone).text=phone
            findViewById<TextView>(R.id.tv_phone).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_phone_state).setOnClickListener(this)
        }

        val pwdIden = userInfo.pwdIden
        // An empty pwdIden hides the password row entirely. "0" selects the modify wording and
        // mode 2; any other value selects the set wording and mode 1.
        if (TextUtils.isEmpty(pwdIden)) {
            findViewById<LinearLayout>(R.id.ll_modify_ps).visibility = View.GONE
        } else {
            if (pwdIden == "0") {
                findViewById<TextView>(R.id.tv_modify_ps).text = "修改密码"
            } else {
                findViewById<TextView>(R.id.tv_modify_ps).text = "设置密码"
            }
            // pwdIden is captured from this call, so each refresh binds the listener again with
            // the current value.
            findViewById<LinearLayout>(R.id.ll_modify_ps).setOnClickListener {
                SetOrModifyPasswordActivity.start(
                    this@ModifyUserInfoActivity,
                    if ("0" == pwdIden) 2 else 1
                )
            }
        }
    }


    private fun bindClickListeners() {
        findViewById<LinearLayout>(R.id.ll_nickName).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_qq).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_wx).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_phone).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.backRl).setOnClickListener(this)
    }

    /**
     * The dialog is created once with its default content and reused. requestThirdPartyAuth
     * changes its text right after showing it.
     */
    private fun toggleLoading(show: Boolean) {
        if (show) {
            if (loadingDialog == null)
                loadingDialog = LoadingNormalDialogFragment(false)
            loadingDialog?.show(supportFragmentManager, "ModifyUserInfoActivity")
        } else {
            loadingDialog?.dismiss()
        }
    }

    /**
     * Builds the bind request from the third-party openId, the stored token, the current thirdType
     * and the time, and posts it without cache. The reply reaches the handler under code 1, and
     * exceptions are only logged.
     */
    fun quickBind(openId: String) {
        val params = RequestParams()
        val pathStore = PathStore()
        try {
            pathStore.putPojoValue("openId", openId)
            pathStore.putPojoValue(
                "token",
                SettingUtil.getUserInfo()?.token
            )
            pathStore.putPojoValue("thirdType", thirdType)
            pathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            params.addBodyParameter("json", pathStore.toJson())

            HttpUtil.sendPostNotCache(params, "https://203.0.113.10:8080/v2/app/user/quickBind", handler, 1)

        } catch (e: Exception) {
            LogUtils.e("quickLogin:$e")
        }
    }

    override fun onClick(view: View?) {
        // A null view matches no branch and does nothing.
        when(view?.id){
            R.id.backRl->{
                super.onBackPressed()
            }
            //换绑手机
            R.id.tv_phone_state-> {
                ModifyPhoneActivity.start(this)
            }
            //修改昵称
            R.id.ll_nickName-> {
            }
            //修改QQ
            R.id.ll_qq ->{
                //"未授权"
                if (findViewById<TextView>(R.id.tv_qq).text.toString() == "未授权") {
                    // Authorisation starts only while the label shows the unauthorised text, which
                    // showUserInfo copies from userInfo.qq. Any other text makes the tap do
                    // nothing.
                    requestThirdPartyAuth("qq")
                }
            }
            //修改微信
            R.id.ll_wx ->{
                if (findViewById<TextView>(R.id.tv_wx).text.toString() == "未授权") {
                    requestThirdPartyAuth("weixin")
                }
            }

            //修改手机号
            R.id.ll_phone -> {
                // User info is read fresh on each tap, so a phone bound since the last refresh is
                // taken into account. A null user counts as having no phone.
                val userInfo = SettingUtil.getUserInfo()
                if (TextUtils.isEmpty(userInfo?.phone)) {
                    BindPhoneNumberActivity.start(this)
                } else {
                    ModifyPhoneActivity.start(this)
                }
            }
        }
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_user_info)
        showUserInfo()
        bindClickListeners()
        // Registration comes after the first showUserInfo. The subscriber is not sticky, so an
        // event posted before this point is not delivered.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * page info refresh
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onInfoUpdateEvent(event: ModifyUserInfoEvent) {
        //UI refresh from here
        showUserInfo()
    }

    companion object {

        /**
         * A null context is ignored silently instead of throwing.
         */
        fun start(context: Context?) {
            if (context == null)
                return
            context.startActivity(
                Intent(
                    context,
                    ModifyUserInfoActivity::class.java
                )
            )
        }
    }
}
