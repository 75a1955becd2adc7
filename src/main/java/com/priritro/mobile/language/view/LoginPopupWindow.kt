/*
 * Hosts a login dialog with a two-page pager, password login at index 0 and phone login at index
 * 1, plus register, QQ and WeChat buttons. Network and SDK results come back through one Handler
 * keyed by msg.what: 0 hides the loading dialog, 1 handles the register reply and
 * GlobalUtil.TYPE_QUICK_LOGIN handles the quick-login reply. Third-party login shows a nested
 * LoadingNormalDialogFragment, requests authorization, then passes the platform's user id, name
 * and icon to LoginUtil.quickLogin, whose reply lands in the same Handler. The dialog closes on a
 * handled login or register success, on any LoginEvent from EventBus, or through the back button.
 */
package com.priritro.mobile.language.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener

import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.FragmentListAdapter
import com.priritro.mobile.language.base.MyApplication
import com.priritro.mobile.language.base.event.LoginEvent
import com.priritro.mobile.language.login.fragment.PasswordLoginFragment
import com.priritro.mobile.language.login.fragment.PhoneLoginFragment
import com.priritro.mobile.language.registerOrLogin.activity.RegisterActivity
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.LoginUtil
import com.priritro.mobile.language.utils.ToastUtil
import kotlinx.android.synthetic.main.fragment_login_popup_window.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.xutils.http.RequestParams

/**
 * onCreate applies !! to cancel, so cancel must be non-null by then; only isOverdue == true shows
 * the expired-login toast.
 */
@SuppressLint("WrongConstant")
class LoginPopupWindow(var cancel: Boolean? = true, var isOverdue: Boolean? = null, var itemClick: (() -> Unit)? = null) : DialogFragment(),
    View.OnClickListener, PasswordLoginFragment.OnFragmentInteractionListener, PhoneLoginFragment.OnOrdinaryListener {
    /**
     * showDialogOrNot creates this lazily and reuses it, so every show and hide goes through the
     * same instance.
     */
    private var loadDialog: LoadingNormalDialogFragment? = null
    /**
     * Set to "qq" or "weixin" when authorization starts and read again when the quick-login reply
     * arrives, to decide which login type to persist.
     */
    private var loginType: String? = null
    private var passwordLoginFragment: PasswordLoginFragment? = null
    private var platformActionListener: PlatformActionListener? = null
    private var phoneLoginFragment: PhoneLoginFragment? = null

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * messages and posted blocks run there.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what) {
                0 -> {
                    showDialogOrNot(false)
                }
                1 -> {// 用户注册
                    // msg.obj holds the reply text parsed into a PathStore. RegisterActivity opens
                    // and this dialog closes only if returnCode is "0000" and "r" is non-empty;
                    // otherwise nothing happens.
                    val result = PathStore(msg.obj.toString())
                    if ("0000" == result.returnCode) {
                        val registerKey = result.getPojoValue("r")?.toString() ?: ""
                        if (!TextUtils.isEmpty(registerKey)) {
                            RegisterActivity.start(context, registerKey)
                            dismiss()
                        }
                    }
                }
                GlobalUtil.TYPE_QUICK_LOGIN -> {
                    val returnInfo = PathStore(msg.obj.toString())
                    // The loading dialog is hidden before the code is checked, so it closes on
                    // both success and failure.
                    showDialogOrNot(false)
                    if ("0000" == returnInfo.returnCode) {
                        var userInfo = returnInfo.pojoMap

                        // Only the two social types are stored, and any other loginType leaves
                        // LOGIN_TYPE as it was. initView reads this key later, and a social value
                        // falls to its else branch, which opens page 0.
                        when {
                            "weixin" == loginType -> SPUtils.getInstance("LOGIN_TYPE")
                                .put("LOGIN_TYPE", LoginUtil.LOGIN_TYPE_WX)
                            "qq" == loginType -> SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_TYPE", LoginUtil.LOGIN_TYPE_QQ)
                        }

                        when {
                            // The dialog closes only when dealWithUserInfo returns true; on false
                            // it stays open with the loading dialog already hidden.
                            LoginUtil.dealWithUserInfo(context, userInfo) -> dismiss()
                            else -> Unit
                        }

                    } else {
                        // The server's returnNote is shown as the toast text.
                        var errorMsg = returnInfo.returnNote
                        ToastUtil.showShort(errorMsg)
                    }
                }
            }
        }
    }

    private fun authorizationLogin(loginWay: String) {
            // Returns before any dialog or SDK call if the visible page's agreement is not
            // accepted; a visible fragment of any other type skips the check.
            when (val topShow = FragmentUtils.getTopShow(childFragmentManager)) {
                is PasswordLoginFragment -> if (!topShow.isAgreementChecked()) return
                is PhoneLoginFragment -> if (!topShow.checkAgreement()) return
            }

        loginType = loginWay
        showDialogOrNot(true)
        loadDialog?.setContent("拉取授权中,请稍候...")
        // A new listener is built for each attempt and kept in a field until release sets it to
        // null.
        platformActionListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform, action: Int, res: HashMap<String, Any>) {
                // 8: 已获取用户信息
                if (action == Platform.ACTION_USER_INFOR) {
                    handler.post {
                        loadDialog?.setContent("登录中,请稍候...")
                    }
                    val dbInfo = platform.db
                    val openId = dbInfo.userId
                    val nickName = dbInfo.userName
                    val icon = dbInfo.userIcon
                    // The reply is sent to handler, which dispatches it under
                    // GlobalUtil.TYPE_QUICK_LOGIN.
                    LoginUtil.quickLogin(openId, nickName, icon, loginWay, handler)
                }
            }

            // Like the other callbacks, this may arrive off the main thread, so the dialog is
            // closed through the main-thread handler.
            override fun onCancel(platform: Platform, action: Int) {
                ToastUtil.showShort("取消授权")
                handler.post { showDialogOrNot(false) }
            }

            override fun onError(platform: Platform, action: Int, t: Throwable) {
                (t as java.lang.Throwable).printStackTrace()
                ToastUtil.showLong("授权失败，请检查你的客户端是否正确安装")
                handler.post { showDialogOrNot(false) }
            }
        }
        // The !! holds because the field was assigned just above.
        LoginUtil.thirdPartyLogin(MyApplication.getInstance(), loginWay, platformActionListener!!)
    }

    @SuppressLint("WrongConstant")
    private fun initView() {
        // A null isOverdue is treated like false.
        if (isOverdue ==true) {
            ToastUtil.showShort("登录已过期，请重新登录")
        }

        // The pager is filled only when the host context is an AppCompatActivity; otherwise vp
        // gets no adapter.
        if (context is AppCompatActivity) {
            var fragmentList = arrayListOf<Fragment>()
            fragmentList.add(switchOrdinaryLoginFragment())
            fragmentList.add(switchQuickLoginFragment())

            var fragmentListAdapter = FragmentListAdapter(childFragmentManager, fragmentList)
            vp?.run {
                adapter = fragmentListAdapter
            }

            vp?.run {
                offscreenPageLimit = 0
            }
            vp?.run {
                currentItem = 0
            }
        }

        // Opens on the page of the last stored login type: LOGIN_TYPE_SMS gives page 1, and
        // LOGIN_TYPE_PS, social types or a missing value (-1) give page 0.
        when (SPUtils.getInstance("LOGIN_TYPE").getInt("LOGIN_TYPE", -1)) {
            LoginUtil.LOGIN_TYPE_PS -> vp?.run {
                currentItem = 0
            }
            LoginUtil.LOGIN_TYPE_SMS -> vp?.run {
                currentItem = 1
            }
            else -> vp?.run {
                currentItem = 0
            }
        }
    }

    /**
     * Removing all callbacks and messages drops queued replies, so handleMessage no longer runs
     * for this destroyed fragment.
     */
    private fun release() {
        EventBus.getDefault().unregister(this)
        showDialogOrNot(false)
        handler.removeCallbacksAndMessages(null)
        platformActionListener = null
    }

    private fun sendToRegister() {
        // The request body is one "json" form field carrying the device number and current time.
        // The reply reaches handler with what = 1.
        var params = PathStore()
        params.putPojoValue("deviceNo", GlobalUtil.getDeviceId())
        params.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
        var body = RequestParams()
        body.addBodyParameter("json", params.toJson())
        HttpUtil.sendPost(body, "https://203.0.113.1:8080/v2/app/user/toRegister", handler, 1)
    }


    private fun setListener() {
        // These synthetic lookups need the inflated view, which exists by onActivityCreated, where
        // this is called.
        tv_register!!.setOnClickListener(this)
        iv_qq!!.setOnClickListener(this)
        iv_weixin!!.setOnClickListener(this)
        iv_back.setOnClickListener {
            dismiss()
        }
    }

    private fun showDialogOrNot(show : Boolean) {
        when(show){
            true -> {
                // Created non-cancelable and shown in the child manager, so it sits inside this
                // dialog's fragment tree.
                if (loadDialog == null) loadDialog = LoadingNormalDialogFragment(false)
                loadDialog?.show(childFragmentManager, "LoginPopupWindow")
            }
            false -> loadDialog?.dismiss()
        }
    }

    /**
     * Each page builder keeps the new page in a field, turns on its compact layout and registers
     * this dialog as its callback, so the page can ask to switch tabs.
     */
    private fun switchOrdinaryLoginFragment(): PasswordLoginFragment {
        passwordLoginFragment = PasswordLoginFragment.newInstance()
        passwordLoginFragment?.run {
            setCompactLayout(true)
        }

        passwordLoginFragment?.run {
            setInteractionListener(this@LoginPopupWindow)
        }
        return passwordLoginFragment!!
    }

    private fun switchQuickLoginFragment(): PhoneLoginFragment {
        phoneLoginFragment = PhoneLoginFragment.newInstance()
        phoneLoginFragment?.run {
            setCompactLayout(true)
        }

        phoneLoginFragment?.run {
            setListener(this@LoginPopupWindow)
        }
        return phoneLoginFragment!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        setListener()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_register -> sendToRegister()
            R.id.iv_qq -> authorizationLogin("qq")
            R.id.iv_weixin -> authorizationLogin("weixin")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pairs with the unregister in release, which runs from onDestroy.
        isCancelable = cancel!!
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_login_popup_window, container)
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    /**
     * Called by the password page to switch to the phone page at index 1.
     */
    override fun onFragmentInteraction() {
        vp?.run {
            currentItem = 1
        }
    }

    /**
     * A LoginEvent posted anywhere closes this dialog, delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LoginEvent) {
        dismiss()
    }

    /**
     * Called by the phone page to switch back to the password page at index 0.
     */
    override fun onOrdinary() {
        vp?.run {
            currentItem = 0
        }
    }

    override fun onStart() {

        // 修改dialog的大小
        var dialogWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(28f)
        var dialogHeight = ScreenUtils.getScreenHeight().toDouble() * 0.75
        dialog?.window?.setBackgroundDrawableResource(R.drawable.shape_login_popup_bg)
        dialog?.window?.setLayout(dialogWidth, dialogHeight.toInt())
        dialog?.window?.setWindowAnimations(R.style.login_popup_window_anim_style)
        super.onStart()
    }
}
