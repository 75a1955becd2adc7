/*
 * Runs the registration screen, which offers phone registration with an SMS code and QQ or WeChat
 * login. Submit validates the phone, password and agreement box, then sendSmsCode posts a request.
 * Each network reply comes back to handler, which tells replies apart by the Message what value. A
 * send-code success opens the code popup, and a completed code calls registerWithCode. A register
 * or quick-login success stores the user data through LoginUtil, opens IndexActivity and finishes.
 * The key field is carried from the launching intent into every request and may be replaced by a
 * send-code reply.
 */
package com.priritro.mobile.language.registerOrLogin.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputType
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ToastUtils
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.event.LoginEvent
import com.priritro.mobile.language.utils.GeneralUtils
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.LoginUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoadingNormalDialogFragment
import com.priritro.mobile.language.view.PhoneCodeInputPopupWind
import com.priritro.mobile.language.view.PhoneCodeInputView
import kotlinx.android.synthetic.main.activity_register.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.xutils.http.RequestParams

class RegisterActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {

    /**
     * Server key sent with both requests; starts as the "r" intent extra and is replaced by the
     * "r" value of a successful send-code reply when that value is non-null.
     */
    private var key = ""
    /**
     * Kept in a field so the listener built in thirdPartyLogin stays referenced while
     * authorization is pending.
     */
    private var platformListener: PlatformActionListener? = null
    /**
     * Remembers which platform started the quick login so the reply branch can store the matching
     * LOGIN_TYPE.
     */
    private var platformName: String? = null
    private var loadingDialog: LoadingNormalDialogFragment? = null
    /**
     * True while a successful login reply is being processed; onMessageEvent checks it before
     * finishing on a LoginEvent.
     */
    private var loggedIn = false
    private var codePopup: PhoneCodeInputPopupWind? = null
    /**
     * Tells showCodeInput whether the popup already exists and is asking for a new code, or must
     * be created.
     */
    private var codeRequested = false

    /**
     * Built during construction, so it is bound to the main thread's looper, and every reply and
     * post through it runs there.
     */
    private val handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // A send-code reply counts as success only when returnCode equals "0000"; anything
                // else restores the submit button and shows returnNote.
                1 -> { // 发送短信
                    var store = PathStore(msg.obj.toString())
                    when {
                        "0000" == store.returnCode -> {
                            var value = store.getPojoValue("r")
                            key = if (value != null) value.toString() else key
                            // Either opens the popup for the first time or, after a resend, tells
                            // the existing popup that a code was sent.
                            showCodeInput()
                        }
                        else -> {
                            btn_submit.initSubmitBtn()
                            var returnNote = store.returnNote
                            ToastUtil.showShort(returnNote)
                        }
                    }
                }

                // Register reply. On success, loggedIn is set before dealWithUserInfo so a
                // LoginEvent delivered during that call does not finish this screen. It is reset
                // if the user data is rejected.
                2 -> { // 手机注册
                    var store = PathStore(msg.obj.toString())
                    when {
                        "0000" == store.returnCode -> {
                            codePopup?.dismiss()
                            var pojoMap = store.pojoMap
                            loggedIn = true
                            if (LoginUtil.dealWithUserInfo(this@RegisterActivity, pojoMap)) {
                                // The extra select_fragment = 4 chooses which fragment
                                // IndexActivity shows.
                                startActivity(Intent(this@RegisterActivity, IndexActivity::class.java).putExtra("select_fragment", 4))
                                finish()
                            } else {
                                loggedIn = false
                            }
                        }
                        else -> {
                            btn_submit.initSubmitBtn()
                            var returnNote = store.returnNote
                            ToastUtil.showShort(returnNote)
                            // Clears the entered digits so the user can type the code again after
                            // a rejected attempt.
                            codePopup?.clearTexts()
                        }
                    }
                }

                // Quick-login reply from LoginUtil.quickLogin. The loading dialog is closed first
                // whatever the outcome.
                GlobalUtil.TYPE_QUICK_LOGIN -> { // 第三方登录
                    var store = PathStore(msg.obj.toString())
                    setLoading(false)
                    when {
                        "0000" == store.returnCode -> {
                            var pojoMap = store.pojoMap
                            loggedIn = true
                            when (platformName) {
                                "weixin" -> {
                                    // Only "weixin" and "qq" write a LOGIN_TYPE; any other
                                    // platformName leaves the stored value unchanged.
                                    SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_TYPE", LoginUtil.LOGIN_TYPE_WX)
                                }
                                "qq" -> {
                                    SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_TYPE", LoginUtil.LOGIN_TYPE_QQ)
                                }
                            }
                            if (LoginUtil.dealWithUserInfo(this@RegisterActivity, pojoMap)) {
                                startActivity(Intent(this@RegisterActivity, IndexActivity::class.java).putExtra("select_fragment", 4))
                                finish()
                            } else {
                                loggedIn = false
                            }
                        }
                        else -> {
                            var returnNote = store.returnNote
                            ToastUtil.showShort(returnNote)
                        }
                    }
                }

                // A what of 0 is treated as a network failure, which shows the error text and
                // re-enables submit.
                0 -> {
                    ToastUtil.showShort(R.string.error_network)
                    btn_submit.initSubmitBtn()
                }
                else -> {//do nothing
                }
            }
        }
    }

    private fun show(title: String) = ToastUtil.showShort(title)

    /**
     * Starts authorization for the named platform with a loading dialog. Only the
     * ACTION_USER_INFOR completion continues to LoginUtil.quickLogin, passing the platform's user
     * id, name and icon together with handler. The reply then arrives as TYPE_QUICK_LOGIN. Cancel
     * and error paths only close the dialog.
     */
    private fun thirdPartyLogin(name: String) {
        platformName = name
        setLoading(true)
        loadingDialog?.setContent("拉取授权中,请稍候...")
        platformListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform, action: Int, hashMap: HashMap<String, Any>) {
                when (action) {
                    Platform.ACTION_USER_INFOR -> {
                        // Dialog changes go through handler.post so they run on the main thread,
                        // whatever thread delivers the callback.
                        handler.post { loadingDialog?.setContent("登录中,请稍候...") }
                        var db = platform.db
                        var userId = db.userId
                        var nickName = db.userName
                        var headImg = db.userIcon
                        LoginUtil.quickLogin(userId, nickName, headImg, name, handler)
                    }
                }
            }

            override fun onCancel(platform: Platform, action: Int) {
                show("取消授权")
                handler.post { setLoading(false) }
            }

            override fun onError(platform: Platform, action: Int, throwable: Throwable) {
                (throwable as java.lang.Throwable).printStackTrace()
                ToastUtil.showLong("授权失败，请检查你的客户端是否正确安装")
                handler.post { setLoading(false) }
            }
        }
        LoginUtil.thirdPartyLogin(applicationContext, name, platformListener!!)
    }

    /**
     * The first call creates the popup, shows it over the submit button and starts its countdown.
     * A resend from the popup sets codeRequested before calling sendSmsCode. The next successful
     * reply then reaches the else branch, which tells the same popup a code was sent and clears
     * the flag.
     */
    private fun showCodeInput() {
        if (!codeRequested) {
            codePopup = PhoneCodeInputPopupWind(this, object : PhoneCodeInputView.OnInputListener {
                override fun onInput() {
                }

                // A completed code from the popup goes straight to the register request.
                override fun onSucess(code: String) {
                    registerWithCode(code)
                }
            })
            codePopup?.setGetCodeListener(object : PhoneCodeInputPopupWind.OnGetCodeListener {
                // Closing the popup re-enables the submit button left loading by onClick.
                override fun OnDismiss() {
                    btn_submit?.initSubmitBtn()
                }

                override fun getCode() {
                    codeRequested = true
                    sendSmsCode()
                }
            })
            codePopup?.showAtLocation(btn_submit, Gravity.CENTER, 0, 0)
            codePopup?.startCountBackwards()
        } else {
            codePopup?.toGetCode()
            codeRequested = false
        }
    }

    private fun initViews() {
        with(btn_submit) {
            setText("立即注册")
        }
        var agreement = cb_user_agreement
        // LinkMovementMethod is what makes the ClickableSpans below respond to taps inside the
        // checkbox text.
        agreement.movementMethod = LinkMovementMethod.getInstance()
        SpanUtils.with(cb_user_agreement).append("已阅读并同意").append("《隐私政策》").setForegroundColor(GeneralUtils.getColors(R.color.color_F3943B)).setClickSpan(object : ClickableSpan() {
            override fun onClick(widget: View?) {
                GeneralUtils.gotoPrivacyProtocolActivity(this@RegisterActivity, widget!!)
            }

            // Keeps the link colour and removes the default underline that ClickableSpan draws.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = GeneralUtils.getColors(R.color.color_F3943B)
                ds.isUnderlineText = false
            }
        }).append("与").append("《用户使用协议》").setForegroundColor(GeneralUtils.getColors(R.color.color_F3943B)).setClickSpan(object : ClickableSpan() {
            override fun onClick(widget: View?) {
                GeneralUtils.gotoUserProtocolActivity(this@RegisterActivity, widget!!)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = GeneralUtils.getColors(R.color.color_F3943B)
                ds.isUnderlineText = false
            }
        }).create()
        with(tv_register) {
            text = "登录"
        }
    }

    /**
     * Blocks both phone registration and quick login until the agreement box is checked.
     */
    private fun checkAgreement(): Boolean {
        if (!cb_user_agreement.isChecked) {
            ToastUtils.showLong("请阅读并同意《隐私政策》和《用户服务协议》!")
            return false
        }
        return true
    }

    /**
     * Sends the key, the code from the popup, the device id and the current time as one serialized
     * "json" body field. The reply returns with what = 2.
     */
    private fun registerWithCode(code: String) {
        val params = RequestParams()
        var json = PathStore()
        try {
            json.putPojoValue("key", key)
            json.putPojoValue("vcode", code)
            json.putPojoValue("deviceNo", GlobalUtil.getDeviceId())
            json.putPojoValue("currentTime", GlobalUtil.getCurrentTime())

            params.addBodyParameter("json", json.toJson())
            var url = "https://203.0.113.10:8080/v2/app/user/register"
            HttpUtil.sendPost(params, url, handler, 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Requests an SMS code for the typed phone and password, with the same key, device and time
     * fields. The reply returns with what = 1. Used both by the first submit and by resends from
     * the popup.
     */
    private fun sendSmsCode() {
        try {
            val params = RequestParams()
            var json = PathStore()
            json.putPojoValue("key", key)
            json.putPojoValue("phone", edName.text.toString())
            json.putPojoValue("password", edPass.text.toString())
            json.putPojoValue("deviceNo", GlobalUtil.getDeviceId())
            json.putPojoValue("currentTime", GlobalUtil.getCurrentTime())

            params.addBodyParameter("json", json.toJson())
            var url = "https://203.0.113.10:8080/v2/app/user/registerSmsSend"
            HttpUtil.sendPost(params, url, handler, 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun bindListeners() {
        tv_register.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        btn_submit.setOnClickListener(this)
        iv_qq.setOnClickListener(this)
        iv_weixin.setOnClickListener(this)
        iv_show_password.setOnClickListener(this)
    }

    /**
     * The dialog is created once and reused, so every show after the first reuses the same
     * fragment.
     */
    private fun setLoading(loading: Boolean) {
        if (loading) {
            if (null == loadingDialog) {
                loadingDialog = LoadingNormalDialogFragment(false)
            }
            loadingDialog?.show(supportFragmentManager, "LoginActivity")
        } else {
            loadingDialog?.dismiss()
        }
    }

    /**
     * Selected means masked. Each call flips both the input type and the selected state.
     */
    private fun togglePasswordVisibility() {
        if (iv_show_password.isSelected) {
            edPass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            iv_show_password.isSelected = false
        } else {
            edPass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            iv_show_password.isSelected = true
        }
    }

    /**
     * On each ACTION_DOWN the keyboard may be hidden first, and the event is still passed on
     * unchanged.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            if (event.action == MotionEvent.ACTION_DOWN) {
                val v: View? = currentFocus
                if (GeneralUtils.isShouldHideKeyboard(v, event)) {
                    KeyboardUtils.hideSoftInput(this)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Checks run in order: fast-click guard, phone format, password rule, then the
            // agreement. Only when all pass is the button set loading and a code requested.
            R.id.btn_submit -> {
                if (GlobalUtil.isFastClick()) {
                    show("点击次数频繁")
                    return
                }
                var name = edName.text.toString()
                var pass = edPass.text.toString()
                when {
                    GlobalUtil.isPhone(name) -> {//手机号
                        when {
                            GlobalUtil.isPass(pass) -> {//密码6-16位
                                when {
                                    checkAgreement() -> {
                                        btn_submit.startLoading()
                                        sendSmsCode()
                                    }
                                }
                            }
                            else -> {
                                show("请输入6到16位密码！")
                                edPass.requestFocus()
                            }
                        }
                    }
                    else -> {
                        show("请输入正确的手机号码！")
                        edName.requestFocus()
                    }
                }
            }
            R.id.tv_register -> {
                // Opens the login screen with a true flag; this screen stays in place.
                LoginActivity.launch(this, true)
            }
            R.id.iv_back -> {
                super.onBackPressed()
            }
            R.id.iv_qq -> {
                when {
                    checkAgreement() -> thirdPartyLogin("qq")
                }
            }
            R.id.iv_weixin -> {
                when {
                    checkAgreement() -> thirdPartyLogin("weixin")
                }
            }
            R.id.iv_show_password -> {
                togglePasswordVisibility()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the layout is set. A missing extra leaves key as an empty string.
        key = intent?.getStringExtra("r") ?: ""
        setContentView(R.layout.activity_register)
        // Registered here and unregistered in onDestroy, so LoginEvents reach only a live screen.
        EventBus.getDefault().register(this);
        initViews()
        bindListeners()
        // The icon starts unselected, so this first call masks the password and marks the icon
        // selected.
        togglePasswordVisibility()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this);
    }

    /**
     * A LoginEvent closes this screen unless its own login is in progress, in which case the
     * success branch does the navigation and finishing itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LoginEvent) {
        if (!loggedIn) {
            finish()
        }
    }

    companion object {
        /**
         * A null context is ignored, and r becomes the initial key read in onCreate.
         */
        fun start(context: Context?, r: String) {
            if (context == null) return
            val intent = Intent(context, RegisterActivity::class.java)
            intent.putExtra("r", r)
            context.startActivity(intent)
        }
    }

}
