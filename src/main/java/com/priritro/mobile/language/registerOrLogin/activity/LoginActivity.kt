/*
 * Hosts the login screen, swapping a password form and an SMS form inside one container and
 * offering QQ or WeChat sign-in and a register request. Third-party sign-in runs through LoginUtil
 * with a PlatformActionListener, and its failures post back to the handler, which also receives
 * the network replies and acts on msg.what. A successful quick login sets loginFlag, stores the
 * login type for the next visit, and then either opens the main screen or just closes, depending
 * on the needFinish extra. A LoginEvent from EventBus closes the screen unless this screen
 * completed the login; registration happens in onCreate and is undone in onDestroy.
 */
package com.priritro.mobile.language.registerOrLogin.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.transition.Slide
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener

import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.priritro.mobile.language.IndexActivity
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseActivity
import com.priritro.mobile.language.base.event.LoginEvent
import com.priritro.mobile.language.login.fragment.PasswordLoginFragment
import com.priritro.mobile.language.login.fragment.PhoneLoginFragment
import com.priritro.mobile.language.utils.GeneralUtils
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.LoginUtil
import com.priritro.mobile.language.utils.StatusBarUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoadingNormalDialogFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.xutils.http.RequestParams

/**
 * 登录界面
 */
@Suppress("DEPRECATION")
class LoginActivity : BaseActivity(),
    View.OnClickListener, PasswordLoginFragment.OnFragmentInteractionListener,
    PhoneLoginFragment.OnOrdinaryListener {

    companion object {
        /**
         * @param context 上下文，为空则不跳转
         * @param needFinish 登录成功后为true则直接关闭本界面，否则跳转到主页
         */
        fun launch(context: Context?, needFinish: Boolean) {
            // With a null context nothing is started.
            context ?: return

            val intent = Intent(context, LoginActivity::class.java)
            // Read back in readIntentExtras, and used by goToMain to decide whether success opens
            // the main screen or only closes this one.
            intent.putExtra("needFinish", needFinish)

            // On API 21+ the start carries a scene-transition bundle so the Slide transitions set
            // in onCreate play; this path requires the context to be an Activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                context.startActivity(
                    intent,
                    ActivityOptions.makeSceneTransitionAnimation(context as Activity?).toBundle()
                )
            } else {
                context.startActivity(intent)
            }
        }
    }

    /**
     * Stored as a field so the listener handed to thirdPartyLogin stays referenced by the activity
     * while authorization runs.
     */
    private var platformListener: PlatformActionListener? = null
    //loading
    private var loadingDialog: LoadingNormalDialogFragment? = null
    /**
     * Set only when the quick-login reply succeeds and reset if dealWithUserInfo returns false;
     * onMessageEvent keeps the screen open while it is true.
     */
    private var loginFlag = false//是否由本界面完成了登录
    private var needFinish = false
    /**
     * Set by startPlatformLogin and read by the handler after the quick-login reply to store the
     * matching LOGIN_TYPE value.
     */
    private var loginType: String? = null //是哪个app登陆，"qq"或者是"weixin"
    /**
     * Both forms are created lazily on first show, or recovered from the fragment manager in
     * onCreate; null means the form has not been added yet.
     */
    private var loginFragment: PasswordLoginFragment? = null
    private var smsLoginFragment: PhoneLoginFragment? = null

    //****************************重写接口****************************
    /**
     * 切换到短信登录界面
     */
    override fun onFragmentInteraction() {
        showSmsLoginFragment()
    }

    override fun onOrdinary() {
        showLoginFragment()
    }

    //在原activity容器中填充新的fragment
    private fun showLoginFragment() {
        // Hiding both forms first leaves only the target visible in fl_fragment; the target is
        // added once with the enter animation, or simply shown again if it already exists.
        hideFragments()
        if (loginFragment == null) {
            loginFragment = PasswordLoginFragment.newInstance()
            FragmentUtils.add(
                supportFragmentManager, loginFragment!!, R.id.fl_fragment, R.anim.activity_in, 0
            )
        } else {
            FragmentUtils.show(loginFragment!!)
        }
    }

    //该方法初始化fragment布局
    private fun showSmsLoginFragment() {
        // Same pattern as showLoginFragment, applied to the SMS form.
        hideFragments()
        if (smsLoginFragment == null) {
            smsLoginFragment = PhoneLoginFragment.newInstance()
            FragmentUtils.add(
                supportFragmentManager, smsLoginFragment!!, R.id.fl_fragment, R.anim.activity_in, 0
            )
        } else {
            FragmentUtils.show(smsLoginFragment!!)
        }
    }

    //接受返回键回调
    override fun onBackPressed() {
        // On API 21+ leaving plays the scene transition in reverse instead of finishing at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }
    }

    //***************************************自己写的方法***************************************
    /**
     * 第三方平台登陆
     *
     * @param platformType "qq", "weixin"
     */
    private fun startPlatformLogin(platformType: String) {
        // The agreement check follows whichever form is on top; if neither form is showing,
        // sign-in goes ahead without a check.
        val fragment = FragmentUtils.getTopShow(supportFragmentManager)
        //检查是否同意协议
        if (fragment is PasswordLoginFragment) {
            if (!fragment.isAgreementChecked()) return
        } else if (fragment is PhoneLoginFragment) {
            if (!fragment.checkAgreement()) return
        }
        // Stored for the handler, which reads it after the quick-login reply to remember how the
        // user last signed in.
        loginType = platformType
        showLoadingDialog(true)
        loadingDialog?.setContent("拉取授权中,请稍候...")
        //回调
        platformListener = object : PlatformActionListener {
            //成功
            override fun onComplete(platform: Platform, action: Int, hashMap: HashMap<String, Any>) {
                // Only the user-info action goes on to quick login; other completed actions leave
                // the loading dialog as it is.
                if (action == Platform.ACTION_USER_INFOR) {
                    handler.post {
                        loadingDialog?.setContent("登录中,请稍候...")
                    }

                    // The platform's stored account data supplies the name and avatar that are
                    // sent along with the id.
                    val db = platform.db
                    LogUtils.e("platDB")
                    val openId = db.userId
                    val nickname = db.userName
                    val avatar = db.userIcon
                    // Runs on the platform callback thread, so UI work is posted to handler; the
                    // platform's userId is passed as the openId argument of quickLogin.
                    LoginUtil.quickLogin(openId, nickname, avatar, platformType, handler)
                }
            }

            //错误
            override fun onError(platform: Platform, action: Int, throwable: Throwable) {
                // Failure and cancel both post to the handler so the toast and the dialog
                // dismissal run on the main thread.
                handler.post {
                    ToastUtil.showLong("授权失败，请检查你的客户端是否正确安装")
                    showLoadingDialog(false)
                    LogUtils.e("onError" + throwable.message)
                }
            }

            //取消
            override fun onCancel(platform: Platform, action: Int) {
                handler.post {
                    ToastUtil.showShort("取消授权")
                    showLoadingDialog(false)
                }
            }
        }
        // Authorization starts with the application context; its results come back through the
        // listener built above.
        LoginUtil.thirdPartyLogin(applicationContext, platformType, platformListener!!)
    }

    //显示loading
    private fun showLoadingDialog(show: Boolean) {
        // A single dialog instance is created once and reused; hiding only dismisses it, so the
        // next show reuses the same object.
        if (show) {
            if (loadingDialog == null) loadingDialog = LoadingNormalDialogFragment(false)
            loadingDialog?.show(supportFragmentManager, "LoginActivity")
        } else {
            loadingDialog?.dismiss()
        }
    }

    //处理注册请求与第三方登录的网络回调
    private val handler =
        @SuppressLint("HandlerLeak")
        object : Handler() {
            // The no-argument Handler binds to the looper of the thread creating the activity, so
            // messages are handled on the main thread. Case 0 shows the ex_login toast and
            // dismisses the dialog, TYPE_QUICK_LOGIN handles the quick-login reply, and 1 handles
            // the register reply from sendRegisterRequest.
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0 -> {
                        ToastUtil.showShort(R.string.ex_login)
                        showLoadingDialog(false)
                    }
                    GlobalUtil.TYPE_QUICK_LOGIN -> {
                        // msg.obj is turned into text and wrapped in PathStore, which supplies
                        // returnCode, returnNote and the pojo values.
                        val pathStore = PathStore(msg.obj.toString())
                        showLoadingDialog(false)
                        // Only returnCode "0000" takes the success path; any other code just shows
                        // returnNote as a toast.
                        if ("0000" == pathStore.returnCode) {
                            val userInfo = pathStore.pojoMap
                            // Raised before dealWithUserInfo and cleared again if that returns
                            // false, so onMessageEvent only spares the screen after a login this
                            // screen completed.
                            loginFlag = true
                            // The type is written to the same LOGIN_TYPE key that showLoginByType
                            // reads on the next launch.
                            if (loginType == "weixin") {
                                SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_TYPE", LoginUtil.LOGIN_TYPE_WX)
                            } else if (loginType == "qq") {
                                SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_TYPE", LoginUtil.LOGIN_TYPE_QQ)
                            }

                            val success = LoginUtil.dealWithUserInfo(this@LoginActivity, userInfo)
                            if (success) {
                                //需要跳到主页
                                goToMain()
                            } else {
                                loginFlag = false
                            }
                        } else {
                            val returnNote = pathStore.returnNote
                            ToastUtil.showShort(returnNote)
                        }
                    }
                    1 -> {
                        val pathStore = PathStore(msg.obj.toString())
                        if ("0000" == pathStore.returnCode) {
                            // r defaults to empty, so a missing or empty pojo value skips the
                            // register screen.
                            var r = ""
                            val pojoValue = pathStore.getPojoValue("r")
                            if (pojoValue != null) {
                                r = pojoValue.toString()
                            }
                            if (!TextUtils.isEmpty(r)) {
                                RegisterActivity.start(this@LoginActivity, r)
                            }
                        }
                    }
                }
            }
        }

    override fun onClick(v: View?) {
        // A null view gives a null id and matches no branch.
        when (v?.id) {
            R.id.iv_back -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition()
                } else {
                    finish()
                }
            }
            R.id.tv_register -> {
                //注册功能
                sendRegisterRequest()
            }
            R.id.iv_weixin -> {
                startPlatformLogin("weixin")
            }
            R.id.iv_qq -> {
                startPlatformLogin("qq")
            }
        }
    }

    /**
     * 隐藏已添加的fragment
     */
    private fun hideFragments() {
        // Only forms that were already created are hidden; null ones have not been added.
        if (loginFragment != null)
            FragmentUtils.hide(loginFragment!!)
        if (smsLoginFragment != null)
            FragmentUtils.hide(smsLoginFragment!!)
    }

    //根据上次登录的方式选择登陆界面
    private fun showLoginByType() {
        // getInt returns -1 when nothing is stored. LOGIN_TYPE_PS, and every value that matches
        // neither constant, shows the password form, so only a stored LOGIN_TYPE_SMS opens the SMS
        // form.
        val lastLoginType = SPUtils.getInstance("LOGIN_TYPE").getInt("LOGIN_TYPE",-1)
        when (lastLoginType) {
            LoginUtil.LOGIN_TYPE_PS -> { //1代表像这个界面的一样，要走密码登录
                showLoginFragment()
            }
            LoginUtil.LOGIN_TYPE_SMS -> {
                showSmsLoginFragment()
            }
            else -> {
                showLoginFragment()
            }
        }
    }

    /**
     * 请求注册，结果由handler的what=1处理
     */
    private fun sendRegisterRequest() {
        // Builds a JSON payload with the device id and current time and posts it as the single
        // "json" body parameter; the reply reaches the handler with what = 1.
        val pathStore = PathStore()
        pathStore.putPojoValue("deviceNo", GlobalUtil.getDeviceId())
        pathStore.putPojoValue("currentTime", GlobalUtil.currentTime)
        val params = RequestParams()
        params.addBodyParameter("json", pathStore.toJson())
        HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/user/toRegister", handler, 1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 沉浸式状态栏的设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window transitions and bar settings are applied before super.onCreate and
            // setContentView, so they govern this window's enter and exit.
            window.enterTransition = Slide()
            window.exitTransition = Slide()
            window.navigationBarColor = Color.WHITE
        }
        StatusBarUtil.setTranslucentStatus(this, true)
        StatusBarUtil.setStatusMode(true, this)
        super.onCreate(savedInstanceState)
        readIntentExtras()
        // Registered here and unregistered in onDestroy; from this point a LoginEvent reaches
        // onMessageEvent on the main thread.
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_login)
        // A restored screen takes its forms back from the fragment manager, each still shown or hidden.
        loginFragment = supportFragmentManager.fragments.filterIsInstance<PasswordLoginFragment>().firstOrNull()
        smsLoginFragment = supportFragmentManager.fragments.filterIsInstance<PhoneLoginFragment>().firstOrNull()
        // Only a fresh start chooses a form from the stored type, so a restore keeps the form the
        // user had open.
        if (savedInstanceState == null) showLoginByType()
        bindClickListeners()
    }

    private fun readIntentExtras() {
        intent?.let {
            // A missing extra or a null intent leaves needFinish false, so a successful login
            // opens the main screen.
            needFinish = it.getBooleanExtra("needFinish", false)
        }
    }

    /**
     *为四个按钮绑定点击事件
     */
    private fun bindClickListeners() {
        // The !! makes a view missing from activity_login throw here.
        findViewCached<TextView>(R.id.tv_register)!!.setOnClickListener(this)
        findViewCached<ImageView>(R.id.iv_back)!!.setOnClickListener(this)
        findViewCached<ImageView>(R.id.iv_qq)!!.setOnClickListener(this)
        findViewCached<ImageView>(R.id.iv_weixin)!!.setOnClickListener(this)
    }


    fun goToMain() {
        // When needFinish is false, IndexActivity opens with select_fragment 4 and this screen
        // closes. When it is true, the screen only closes and returns to the caller, using the
        // reverse transition on API 21+.
        if (!needFinish) {
            val intent = Intent(this@LoginActivity, IndexActivity::class.java)
            intent.putExtra("select_fragment",4)
            startActivity(intent)
            finish()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition()
            } else {
                finish()
            }
        }
    }

    /**
     * Lets other code set loginFlag, which onMessageEvent reads to decide whether this screen
     * stays open.
     */
    fun setLoginFlag(flag: Boolean) {
        loginFlag = flag
    }

    //隐藏键盘的方法
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The check runs only on ACTION_DOWN, before any view sees the event; the event is always
        // dispatched normally afterwards.
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            if (GeneralUtils.isShouldHideKeyboard(currentFocus, ev)) {
                KeyboardUtils.hideSoftInput(this@LoginActivity)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(@Suppress("UNUSED_PARAMETER") event: LoginEvent) {
        // A LoginEvent closes this screen unless loginFlag is set.
        if (!loginFlag) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Maps view ids to their looked-up views; only non-null results are stored.
     */
    private var viewCache: MutableMap<Int, View?> = mutableMapOf()

    @Suppress("UNCHECKED_CAST")
    fun <T : View?> findViewCached(id: Int): T? {
        var view = viewCache[id]
        // A lookup that returns null is not cached, so a missing id is searched again on every
        // call.
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        // The cast is unchecked, so asking for the wrong type does not fail here but where the
        // result is used as T.
        return view as T?
    }

}
