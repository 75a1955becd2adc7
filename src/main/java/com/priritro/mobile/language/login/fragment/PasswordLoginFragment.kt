/*
 * Shows the password-login form, checks the input, sends an encrypted login request and reacts to
 * the server reply. Clicks on the submit button pass through a fast-click check, the password
 * check and the agreement check before the request goes out. The reply comes back through the
 * handler, which either stores the login type and hands the user info to LoginUtil, or shows the
 * error and resets the button. setCompactLayout must be called before onActivityCreated, because
 * initView reads the flag only once.
 */
package com.priritro.mobile.language.login.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.InputType
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ToastUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.personal.activity.ForgetPasswordModifyActivity
import com.priritro.mobile.language.registerOrLogin.activity.LoginActivity
import com.priritro.mobile.language.utils.AESUtil
import com.priritro.mobile.language.utils.GeneralUtils
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.LoginUtil
import com.priritro.mobile.language.utils.ToastUtil

import kotlinx.android.synthetic.main.fragment_password_login.*

import org.xutils.http.RequestParams

/**
 * 密码登录片段
 * - 通过 SPUtils(LOGIN_TYPE) 显示上次登录方式
 */
class PasswordLoginFragment : Fragment(), View.OnClickListener {

    /**
     * Set either by setInteractionListener or by onAttach when the host context implements the
     * interface; cleared in onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Read only in initView, so changing it after the view is set up has no effect.
     */
    private var compactLayout: Boolean = false

    /**
     * Lets the host switch to SMS login when the user taps tv_sms_login.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction()
    }

    /**
     * If the attaching context implements the interface, onAttach replaces the value set here.
     */
    fun setInteractionListener(listener: OnFragmentInteractionListener) {
        this.listener = listener
    }

    fun setCompactLayout(compact: Boolean) {
        compactLayout = compact
    }

    companion object {
        @JvmStatic
        fun newInstance(): PasswordLoginFragment = PasswordLoginFragment()
    }

    /**
     * Gets the result of the login POST on the main thread; the safe calls on btn_submit avoid a
     * crash when the reply arrives after the view is gone.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // A what of 0 means the request failed, so the button is reset to let the user
                // retry.
                0 -> {
                    ToastUtil.showShort(R.string.network_error)
                    btn_submit?.initSubmitBtn()
                }

                // A what of 1 carries the reply body in msg.obj; only a returnCode of "0000"
                // counts as success, and the login type is saved so showLastLoginType can show it
                // next time.
                1 -> {
                    val pathStore = PathStore(msg.obj.toString())
                    if ("0000" == pathStore.returnCode) {
                        // 记录登录方式
                        SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_TYPE", LoginUtil.LOGIN_TYPE_PS)

                        val loginUserInfo = pathStore.pojoMap
                        // The login flag is set before the user info is handled, so it is true
                        // even when dealWithUserInfo returns false.
                        if (activity is LoginActivity) {
                            (activity as LoginActivity).setLoginFlag(true)
                        }
                        // The app goes to the main screen only when LoginUtil accepts the user
                        // info and the host is a LoginActivity; otherwise the button stays in its
                        // loading state.
                        if (LoginUtil.dealWithUserInfo(context, loginUserInfo) &&
                            activity is LoginActivity
                        ) {
                            (activity as LoginActivity).goToMain()
                        }
                    } else {
                        // On any other code the server's returnNote is shown and the button is
                        // reset.
                        ToastUtil.showShort(pathStore.returnNote)
                        btn_submit?.initSubmitBtn()
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_password_login, container, false)
    }

    /**
     * The views exist here, so initView and setListener can use the synthetic view references.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        setListener()

        // “短信快速登录”切换入口
        tv_sms_login.setOnClickListener {
            notifyListener()
        }

        // 默认密文
        togglePasswordVisibility()
    }

    /**
     * The host activity becomes the listener when it implements the interface.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * 初始化视图控件。
     */
    private fun initView(): Unit {
        btn_submit.setText("登录")

        // Compact mode changes only the margins of tv_name; this assumes its parent is a
        // LinearLayout, or the cast fails.
        if (compactLayout) {
            // 紧凑模式：调整 tv_name 上下边距
            val params = tv_name.layoutParams as LinearLayout.LayoutParams
            params.topMargin = SizeUtils.dp2px(10.0f)
            params.bottomMargin = SizeUtils.dp2px(24.0f)
            tv_name.layoutParams = params
        }

        // 隐私协议勾选
        cb_user_agreement.movementMethod = LinkMovementMethod.getInstance()
        // Each setForegroundColor and setClickSpan applies to the text appended just before it, so
        // only the two titles in book-title marks are colored and clickable. The
        // LinkMovementMethod set above is what lets the spans receive taps.
        SpanUtils.with(cb_user_agreement)
            .append("已阅读并同意")
            .append("《隐私政策》")
            .setForegroundColor(GeneralUtils.getColors(R.color.login_text_check))
            .setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    GeneralUtils.gotoPrivacyProtocolActivity(context, widget)
                }

                // Keeps the link color and drops the default underline.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = GeneralUtils.getColors(R.color.login_text_check)
                    ds.isUnderlineText = false
                }
            })
            .append("与")
            .append("《用户使用协议》")
            .setForegroundColor(GeneralUtils.getColors(R.color.login_text_check))
            .setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    GeneralUtils.gotoUserProtocolActivity(context, widget)
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = GeneralUtils.getColors(R.color.login_text_check)
                    ds.isUnderlineText = false
                }
            })
            .create()

        showLastLoginType()
    }

    /**
     * 用 tv_login_type 显示上次登录方式。
     */
    private fun showLastLoginType() {
        // -1 is the default when nothing is stored, for example before the first successful login.
        val loginType = SPUtils.getInstance("LOGIN_TYPE").getInt("LOGIN_TYPE", -1)
        val sb = StringBuilder()

        // A stored value that matches no branch leaves tv_login_type as the layout defines it.
        when (loginType) {
            LoginUtil.LOGIN_TYPE_PS -> { // 密码登录
                sb.append("（上次登录方式：账号密码登录）")
                tv_login_type.text = sb.toString()
            }
            LoginUtil.LOGIN_TYPE_SMS -> { // 短信登录
                sb.append("（上次登录方式：短信快速登录）")
                tv_login_type.text = sb.toString()
            }
            LoginUtil.LOGIN_TYPE_WX -> { // 微信登录
                sb.append("（上次登录方式：微信登录）")
                tv_login_type.text = sb.toString()
            }
            LoginUtil.LOGIN_TYPE_QQ -> { // QQ登录
                sb.append("（上次登录方式：QQ登录）")
                tv_login_type.text = sb.toString()
            }
            -1 -> { // 无记录
                tv_login_type.visibility = View.GONE
            }
        }
    }

    fun notifyListener(): Unit {
        listener?.onFragmentInteraction()
    }

    private fun setListener(): Unit {
        btn_submit.setOnClickListener(this)
        iv_show_password.setOnClickListener(this)
        tv_forget_password.setOnClickListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Shows a long toast and returns false when the box is unchecked, so callers only need to
     * return.
     */
    fun isAgreementChecked(): Boolean {
        return if (!cb_user_agreement.isChecked) {
            ToastUtils.showLong("请阅读并同意《隐私政策》和《用户服务协议》!")
            false
        } else {
            true
        }
    }

    /**
     * The icon's selected state means the password is hidden. With the icon unselected at start,
     * the first call from onActivityCreated hides the input and selects the icon; each later tap
     * flips both.
     */
    private fun togglePasswordVisibility() {
        if (iv_show_password.isSelected) {
            // 当前为选中状态，切到明文
            edPass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            iv_show_password.isSelected = false
        } else {
            // 切到密文
            edPass.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            iv_show_password.isSelected = true
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The checks run in order and each returns before startLoading, so a rejected click
            // never leaves the button loading. The toast text gives the password rule as 6 to 16
            // characters.
            R.id.btn_submit -> {
                if (GlobalUtil.isFastClick()) {
                    ToastUtil.showShort("点击次数频繁")
                    return
                }
                val pass = edPass.text.toString()
                if (!GlobalUtil.isPass(pass)) {
                    ToastUtil.showShort("请输入6到16位密码！")
                    edPass.requestFocus()
                    return
                }
                if (!isAgreementChecked()) {
                    return
                }
                // The button stays loading until the handler or the catch block resets it.
                btn_submit.startLoading()
                sendPasswordLogin(pass)
            }

            R.id.iv_show_password -> {
                togglePasswordVisibility()
            }

            R.id.tv_forget_password -> {
                ForgetPasswordModifyActivity.start(context)
            }
        }
    }

    /**
     * 发送密码登录请求
     * @param pass 输入的密码
     */
    private fun sendPasswordLogin(pass: String) {
        // The phone number from edName is sent without being checked here; only the password is
        // checked in onClick.
        val params = RequestParams()
        val pathStore = PathStore()
        try {
            // Only the password is encrypted before it is put into the JSON body.
            val passWord = AESUtil.aesEncode(pass)
            pathStore.putPojoValue("phone", edName.text.toString())
            pathStore.putPojoValue("password", passWord)
            pathStore.putPojoValue("deviceNo", GlobalUtil.getDeviceId())
            pathStore.putPojoValue("currentTime", GlobalUtil.currentTime)
            params.addBodyParameter("json", pathStore.toJson())
            // The 1 passed here is the code the handler's reply branch matches; the result arrives
            // asynchronously through the handler.
            HttpUtil.sendPost(
                params,
                "https://203.0.113.10:8080/v2/app/user/login",
                handler,
                1
            )
        } catch (e: Exception) {
            // A failure while building or sending the request resets the button so the user can
            // try again.
            e.printStackTrace()
            btn_submit?.initSubmitBtn()
        }
    }
}
