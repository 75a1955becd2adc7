/*
 * Drives a phone-number SMS login screen: the submit button checks the number and the agreement
 * box, then asks the server to send a code. A successful send opens a code-entry popup, and a
 * completed code is posted back for checking. Server replies come back through one Handler, which
 * picks a branch by the message code passed with each request (2 for send, 3 for check). The
 * fields codeSent, phoneNumber and codePopup carry state between the click listener, the popup
 * callbacks and the handler, so the popup exists only after the first successful send.
 */
package com.priritro.mobile.language.login.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ToastUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.registerOrLogin.activity.LoginActivity
import com.priritro.mobile.language.utils.GeneralUtils
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.LoginUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.PhoneCodeInputPopupWind
import com.priritro.mobile.language.view.PhoneCodeInputView
import com.priritro.mobile.language.view.SubmitButton

import org.xutils.http.RequestParams

/**
 * Hosts the SMS login form, and notifies an OnOrdinaryListener when the user switches to the other
 * login mode.
 */
class PhoneLoginFragment : androidx.fragment.app.Fragment() {

    //当前页面的状态
    private var codeSent = false
    /**
     * Read only in initView, so it must be set before the view is initialised to take effect.
     */
    private var compactLayout = false

    /**
     * Set only after the click listener has validated the number. Both the resend callback and
     * verifySmsCode read it, so neither may run before the first valid submit.
     */
    private var phoneNumber: String? = null
    private var listener: OnOrdinaryListener? = null
    /**
     * Created lazily on the first successful send and reused for resends; stays null until then,
     * hence the safe calls in the handler.
     */
    private var codePopup: PhoneCodeInputPopupWind? = null

    /**
     * Replaces whatever listener onAttach picked up from the host context.
     */
    fun setListener(listener: OnOrdinaryListener) {
        this.listener = listener
    }

    //是否调整昵称标题的边距
    fun setCompactLayout(compact: Boolean) {
        compactLayout = compact
    }

    /*-------------------------页面初始化-------------------------*/
    /**
     * 显示验证码输入框
     */
    private fun showCodePopup(){
        // codeSent is true only when the reply came from a resend inside an already open popup. In
        // that case the popup only restarts its code step and the flag is cleared; otherwise a new
        // popup is built and shown.
        if (codeSent){
            codePopup?.toGetCode()
            codeSent = false
        } else {
            // The entered code goes straight to verifySmsCode once the input view reports a full
            // entry.
            codePopup = PhoneCodeInputPopupWind(context!!, object : PhoneCodeInputView.OnInputListener{
                override fun onInput() {}

                override fun onSucess(code: String) {
                    verifySmsCode(code)
                }
            })
            codePopup?.setGetCodeListener(object : PhoneCodeInputPopupWind.OnGetCodeListener{
                override fun getCode() {
                    // Marks this send as a resend, so the next successful send reply reuses the
                    // open popup instead of building a second one.
                    codeSent = true
                    // 重新请求服务器发送验证码
                    requestLoginSms(phoneNumber!!)
                }

                override fun OnDismiss() {
                    // The submit button is left loading while the popup is open, so it is reset
                    // whenever the popup closes.
                    view?.findViewById<SubmitButton>(R.id.btn_submit)?.initSubmitBtn()
                }
            })
            // Anchored to the submit button and centred. This needs the fragment view, so it only
            // works while the view exists.
            codePopup?.showAtLocation(view?.findViewById<SubmitButton>(R.id.btn_submit), Gravity.CENTER, 0, 0)
            codePopup?.startCountBackwards()
        }
    }

    /**
     * 显示上次登录方式
     */
    @SuppressLint("WrongConstant")
    private fun showLastLoginType() {
        // Reads the stored login type, defaulting to -1 when nothing has been saved yet.
        val lastLoginType = SPUtils.getInstance("LOGIN_TYPE").getInt("LOGIN_TYPE", -1)
        val stringBuilder = StringBuilder()
        // Each known type writes a label. -1 hides the label, and any other stored value leaves
        // the layout's text as it is.
        when (lastLoginType) {
            LoginUtil.LOGIN_TYPE_PS -> {
                stringBuilder.append("（上次登录方式：").append("账号密码登录）")
                requireView().findViewById<TextView>(R.id.tv_login_type).text = stringBuilder.toString()
            }
            LoginUtil.LOGIN_TYPE_SMS -> {
                stringBuilder.append("（上次登录方式：").append("短信快速登录）")
                requireView().findViewById<TextView>(R.id.tv_login_type).text = stringBuilder.toString()
            }
            LoginUtil.LOGIN_TYPE_WX -> {
                stringBuilder.append("（上次登录方式：").append("微信登录）")
                requireView().findViewById<TextView>(R.id.tv_login_type).text = stringBuilder.toString()
            }
            LoginUtil.LOGIN_TYPE_QQ -> {
                stringBuilder.append("（上次登录方式：").append("QQ登录）")
                requireView().findViewById<TextView>(R.id.tv_login_type).text = stringBuilder.toString()
            }
            -1 -> {
                // No earlier login recorded, so the hint line is removed from the layout.
                requireView().findViewById<TextView>(R.id.tv_login_type).visibility = View.GONE
            }
        }
    }

    /**
     * 初始化视图
     */
    private fun initView(){
        requireView().findViewById<SubmitButton>(R.id.btn_submit).setText("登录")

        //调整昵称标题的上下边距
        if (compactLayout){
            // Only the top and bottom margins change; the cast assumes the title sits inside a
            // LinearLayout.
            val tvTitle = requireView().findViewById<TextView>(R.id.tv_name)
            val params = tvTitle.layoutParams as LinearLayout.LayoutParams
            params.topMargin = SizeUtils.dp2px(10f)
            params.bottomMargin = SizeUtils.dp2px(24f)
            tvTitle.layoutParams = params
        }

        showLastLoginType()

        // 设置协议部分样式
        requireView().findViewById<CheckBox>(R.id.cb_user_agreement).movementMethod = LinkMovementMethod.getInstance()
        // The movement method set just above is what lets the two clickable spans receive taps
        // inside the checkbox text.
        SpanUtils.with(requireView().findViewById<CheckBox>(R.id.cb_user_agreement))
                .append("已阅读并同意")
                .append("《隐私政策》")
                .setForegroundColor(GeneralUtils.getColors(R.color.colorSubTitle))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // 点击事件的处理
                        GeneralUtils.gotoPrivacyProtocolActivity(context, view)
                    }
                    // Keeps the link colour and drops the default underline, so both links match
                    // the surrounding text.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = GeneralUtils.getColors(R.color.colorSubTitle)
                        ds.isUnderlineText = false
                    }
                }).append("与")
                .append("《用户使用协议》")
                .setForegroundColor(GeneralUtils.getColors(R.color.colorSubTitle))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // 点击事件的处理
                        GeneralUtils.gotoUserProtocolActivity(context, view)
                    }
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = GeneralUtils.getColors(R.color.colorSubTitle)
                        ds.isUnderlineText = false
                    }
                }).create()
    }

    /*-------------------------网络请求-------------------------*/

    /**
     * 上送用户验证码
     */
    private fun verifySmsCode(code: String) {
        // Sends the saved phone number together with the code, device id and current time, as one
        // JSON body field. The 3 passed here matches the handler branch that reads the check
        // reply.
        val params = RequestParams()
        val store = PathStore()
        // Any exception while building or sending is only printed, so the button stays in its
        // loading state.
        try {
            store.putPojoValue("phone", phoneNumber)
            store.putPojoValue("vcode", code)
            store.putPojoValue("deviceNo", GlobalUtil.getDeviceId())
            store.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            params.addBodyParameter("json", store.toJson())
            //请求服务器
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/user/smsLoginValid", handler, 3)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 请求短信登录
     */
    private fun requestLoginSms(phone: String) {
        // Used both for the first send and for resends from the popup; the 2 matches the handler's
        // send-reply branch.
        try {
            val params = RequestParams()
            val store = PathStore()
            store.putPojoValue("phone", phone)
            store.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            params.addBodyParameter("json", store.toJson())
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/user/loginSmsSend", handler, 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*-------------------------函数调用-------------------------*/

    /**
     * 提交同意须知的判断
     */
    fun checkAgreement(): Boolean {
        // Returns false and shows a toast when the box is unchecked; the click listener then stops
        // before any request.
        var isCheck = false
        if (requireView().findViewById<CheckBox>(R.id.cb_user_agreement).isChecked) {
            isCheck = true
        } else {
            ToastUtils.showLong("请阅读并同意《隐私政策》和《用户服务协议》!")
        }
        return isCheck
    }

    /**
     * 通知普通登录
     */
    fun notifyOrdinaryLogin(){
        // Does nothing when no listener is attached.
        listener?.onOrdinary()
    }

    /*-------------------------接口回调-------------------------*/


    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        // Each branch parses msg.obj as JSON text through PathStore and treats returnCode "0000"
        // as success.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                2 -> { // 发送验证码
                    //获取Json数据
                    val jsonCode = msg.obj.toString()
                    //解析Json数据内容
                    val jsonConvert = PathStore(jsonCode)
                    // A successful send opens the popup, or restarts it on a resend.
                    if ("0000" == jsonConvert.returnCode) {
                        // 显示输入验证码的对话框
                        showCodePopup()
                    } else {
                        view?.findViewById<SubmitButton>(R.id.btn_submit)?.initSubmitBtn()
                        //返回说明
                        ToastUtil.showShort(jsonConvert.returnNote)
                    }
                }
                3 -> {
                    //获取Json数据
                    val jsonCode = msg.obj.toString()
                    //解析Json数据内容
                    val jsonConvert = PathStore(jsonCode)
                    // On success the popup closes, SMS is saved as the last login type, and the
                    // host activity is flagged. Main is opened only if dealWithUserInfo accepts
                    // the returned user map.
                    if ("0000" == jsonConvert.returnCode) {
                        codePopup?.dismiss()
                        SPUtils.getInstance("LOGIN_TYPE").put("LOGIN_TYPE", LoginUtil.LOGIN_TYPE_SMS)
                        // 返回包中取出的用户信息
                        val userMap = jsonConvert.pojoMap
                        (activity as? LoginActivity)?.setLoginFlag(true)
                        if (LoginUtil.dealWithUserInfo(context, userMap)) (activity as? LoginActivity)?.goToMain()
                    } else {
                        // On failure the button is reset, the server note is shown, and the popup
                        // inputs are cleared so the code can be typed again.
                        view?.findViewById<SubmitButton>(R.id.btn_submit)?.initSubmitBtn()
                        //返回说明
                        ToastUtil.showShort(jsonConvert.returnNote ?: "")
                        // 清空输入框内容
                        codePopup?.clearTexts()
                    }
                }
                // A message with what 0 only resets the submit button.
                0 -> view?.findViewById<SubmitButton>(R.id.btn_submit)?.initSubmitBtn()
            }
        }
    }

    /*-------------------------生命周期-------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_phone_login, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after the view exists, because initView and the listeners below use requireView.
        initView()

        // 快速登录点击事件处理
        requireView().findViewById<TextView>(R.id.tv_quick_login).setOnClickListener { notifyOrdinaryLogin() }
        // 获取短信验证码点击事件处理
        requireView().findViewById<SubmitButton>(R.id.btn_submit).setOnClickListener { _: View? ->
            if (GlobalUtil.isFastClick()) {
                // Rapid repeat taps are rejected before any validation or request.
                ToastUtil.showShort("点击次数频繁")
            } else {
                // If the field is empty the text is an empty string, which then fails the phone
                // check.
                val phone = requireView().findViewById<EditText>(R.id.edt_input_phone)?.text.toString()
                if (!GlobalUtil.isPhone(phone)) {
                    ToastUtil.showShort("请输入正确的手机号码！")
                    requireView().findViewById<EditText>(R.id.edt_input_phone)?.requestFocus()
                    return@setOnClickListener
                }
                // The agreement is checked only after the number passes, so at most one toast
                // appears per tap.
                if (!checkAgreement()) return@setOnClickListener
                // The number is stored before sending, so later resends and the code check use the
                // same number.
                phoneNumber = phone
                requireView().findViewById<SubmitButton>(R.id.btn_submit)?.startLoading()
                requestLoginSms(phone)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Picks up a listener only when the host context implements the interface.
        if (context is OnOrdinaryListener) listener = context
    }

    override fun onDetach() {
        super.onDetach()
        // Removing pending messages stops late network replies from touching the popup or views
        // after detach.
        listener = null
        // 取消还未被执行的消息
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object{
        /**
         * Takes no arguments; setCompactLayout and setListener are called on the returned
         * instance.
         */
        fun newInstance(): PhoneLoginFragment = PhoneLoginFragment()
    }

    /*-------------------------回调接口-------------------------*/
    interface OnOrdinaryListener{
        /**
         * Called when the user asks to switch from SMS login to the other login mode.
         */
        fun onOrdinary()
    }
}
