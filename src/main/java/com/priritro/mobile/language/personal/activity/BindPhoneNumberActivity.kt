/*
 * Binds a phone number to the current user in two rounds. Entering a number enables the next
 * button, which checks the number and posts a request for an SMS code. A successful reply opens a
 * code-entry popup, and a complete code posts the bind request. Both network results come back to
 * one Handler, keyed by message type. On success, a masked copy of the number is saved,
 * subscribers are notified and the screen closes.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.event.ModifyUserInfoEvent
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoadingNormalDialogFragment
import com.priritro.mobile.language.view.PhoneCodeInputPopupWind
import com.priritro.mobile.language.view.PhoneCodeInputView
import org.greenrobot.eventbus.EventBus
import org.xutils.http.RequestParams

/**
 * 绑定手机号码
 */
class BindPhoneNumberActivity : BaseWhiteStatusBarActivity() {
    companion object {
        fun start(context: Context?) {
            if (context == null) {
                return
            }
            context.startActivity(Intent(context, BindPhoneNumberActivity::class.java))
        }
    }

    private var loadingDialog: LoadingNormalDialogFragment? = null

    /**
     * The no-argument Handler uses the looper of the thread that creates this field, which is the
     * main thread during construction, so handleMessage can update views directly.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // The loading dialog is hidden before any branch runs, including the server-error case
            // 0 and any unknown message type.
            showLoading(false)
            // 1：发送验证码的结果；2：绑定手机号的结果
            when (msg.what) {
                0 -> {
                    ToastUtil.showShort(R.string.server_error)
                }
                1 -> {
                    val pathData = PathStore(msg.obj.toString())
                    // A request counts as successful only when returnCode equals "0000". Any other
                    // value, including null, shows returnNote instead.
                    if ("0000" == pathData.returnCode) {
                        showCodeInput()
                    }
                    else {
                        val returnNote = pathData.returnNote
                        ToastUtil.showShort(returnNote)
                    }
                }
                2 -> {
                    val pathData = PathStore(msg.obj.toString())
                    if ("0000" == pathData.returnCode) {
                        codeWindow?.let { it.dismiss() }
                        val phone = findViewById<EditText>(R.id.edt_input_phone).text.toString()
                        // substring(7, 11) needs at least 11 characters, so shorter input is
                        // rejected here instead of throwing.
                        if (TextUtils.isEmpty(phone) || phone.length < 11) {
                            ToastUtil.showShort("手机号码储存异常!")
                            return
                        }
                        // Only the first 11 characters are used. For example, "13800001234"
                        // becomes "138" + "****" + "1234" = "138****1234".
                        val phonePrefix = phone.substring(0, 3)
                        val phoneSuffix = phone.substring(7, 11)
                        val maskedPhone = phonePrefix+"****"+phoneSuffix
                        //保存下user手机号
                        SettingUtil.saveUserPhone(maskedPhone)
                        //发送至Event
                        EventBus.getDefault().post(ModifyUserInfoEvent(0))
                        ToastUtil.showShort("绑定手机号码成功!")
                        finish()
                    } else {
                        val returnNote = pathData.returnNote
                        ToastUtil.showShort(returnNote)
                        // After a rejected code, the popup stays open with its boxes cleared so
                        // the user can enter the code again.
                        codeWindow?.clearTexts()
                    }
                }
            }
        }
    }
    private fun setupTitle() {
        findViewById<TextView>(R.id.titleTt).text = "绑定手机"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone_number_layout)
        setupTitle()
        setupPhoneInput()
    }
    private fun setupPhoneInput() {
        val editText = findViewById<EditText>(R.id.edt_input_phone)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    // The click listener is attached only when the button goes from disabled to
                    // enabled on the first non-empty text. Nothing here disables the button again,
                    // so the click handler checks for empty input itself.
                    if (!findViewById<TextView>(R.id.tv_next).isEnabled) {
                        findViewById<TextView>(R.id.tv_next).isEnabled = s.isNotEmpty()
                        findViewById<TextView>(R.id.tv_next).setOnClickListener {
                            val phone = findViewById<EditText>(R.id.edt_input_phone).text.toString()
                            if (TextUtils.isEmpty(phone)) {
                                ToastUtil.showShort("请输入需要绑定的手机号！")
                                findViewById<EditText>(R.id.edt_input_phone).requestFocus()
                            } else {
                                // Only numbers accepted by GlobalUtil.isPhone start the SMS
                                // request; otherwise the user sees a toast and focus returns to
                                // the field.
                                if (GlobalUtil.isPhone(phone)) {
                                    sendSmsCode(phone)
                                } else {
                                    ToastUtil.showShort("请输入正确的手机号码！")
                                    findViewById<EditText>(R.id.edt_input_phone).requestFocus()
                                }
                            }
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }
    /**
     * The dialog is created once and reused, starting with the default verifying text. A non-empty
     * text argument replaces that text and stays in place for later calls that pass no text.
     * Hiding when no dialog exists does nothing.
     */
    private fun showLoading(show: Boolean, text: String? = null) {
        if (show) {
            if (loadingDialog == null) {
                loadingDialog = LoadingNormalDialogFragment(false)
                loadingDialog?.let {
                    it.setContent("验证中，请稍等...")
                }
            }
            if (!TextUtils.isEmpty(text)) {
                loadingDialog?.let {
                    it.setContent(text!!)
                }
            }
            loadingDialog?.let {
                it.show(supportFragmentManager, "WXPayEntryActivity")
            }
        } else {
            loadingDialog?.let {
                it.dismiss()
            }
        }
    }
    /**
     * This flag is set when the popup's get-code button asks for another SMS, so the next
     * successful SMS reply reuses the open popup instead of creating a new one.
     */
    private var codeRequested: Boolean = false
    private var codeWindow: PhoneCodeInputPopupWind? = null
    /**
     * On the first successful reply, a new popup is created, shown and started. On a reply that
     * follows a popup resend, toGetCode is called on the existing popup and the flag is reset. If
     * the flag is false, a new popup replaces the reference even when one already exists.
     */
    private fun showCodeInput() {
        if (codeRequested) {
            codeWindow?.let {
                it.toGetCode()
            }
            codeRequested = false
        } else {
            codeWindow = PhoneCodeInputPopupWind(this@BindPhoneNumberActivity, object : PhoneCodeInputView.OnInputListener {
                override fun onSucess(code: String) {
                    // When the popup reports a finished code, that code goes straight to the bind
                    // request.
                    bindPhone(code)
                }

                override fun onInput() {

                }
            })
            codeWindow?.let {
                //设置获取验证码按钮点击事件
                it.setGetCodeListener(object : PhoneCodeInputPopupWind.OnGetCodeListener {
                    override fun getCode() {
                        // The flag is set before the request is sent, so the matching reply of
                        // type 1 takes the reuse branch in showCodeInput.
                        codeRequested = true
                        val phone = findViewById<EditText>(R.id.edt_input_phone).text.toString()
                        sendSmsCode(phone)
                    }

                    override fun OnDismiss() {

                    }
                })
            }
            // tv_next serves only as the anchor for the window; the popup is centred with zero
            // offsets.
            codeWindow?.showAtLocation(findViewById<TextView>(R.id.tv_next), Gravity.CENTER, 0, 0)
            codeWindow?.startCountBackwards()
        }
    }

    /**
     * The request sends token, phone and currentTime as JSON in a form field named "json", and the
     * reply arrives on the handler as message 1. The catch hides the dialog only for exceptions
     * thrown while building or posting; otherwise the handler hides it.
     */
    private fun sendSmsCode(phone: String) {
        try {
            showLoading(true)
            val pathData = PathStore()
            // If no user info is saved, the token is null and is passed on as null.
            pathData.putPojoValue("token", SettingUtil.getUserInfo()?.token)
            pathData.putPojoValue("phone", phone)
            pathData.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            val requestParams = RequestParams()
            requestParams.addBodyParameter("json", pathData.toJson())
            HttpUtil.sendPost(
                requestParams,
                "https://203.0.113.10:8080/v2/app/user/bindPhoneSmeSend",
                handler,
                1
            )
        } catch (e: Exception) {
            e.printStackTrace()
            showLoading(false)
        }
    }

    /**
     * The phone number is read from the field again at bind time, so any edit made after the SMS
     * request changes the number sent. The reply arrives as message 2.
     */
    private fun bindPhone(vcode: String) {
        try {
            showLoading(true)
            val pathData = PathStore()
            pathData.putPojoValue("token", SettingUtil.getUserInfo()?.token)
            pathData.putPojoValue("phone", findViewById<EditText>(R.id.edt_input_phone).text.toString())
            pathData.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            pathData.putPojoValue("vcode", vcode)
            val requestParams = RequestParams()
            requestParams.addBodyParameter("json", pathData.toJson())
            HttpUtil.sendPost(
                requestParams,
                "https://203.0.113.10:8080/v2/app/user/bindPhone",
                handler,
                2
            )
        } catch (e: Exception) {
            e.printStackTrace()
            showLoading(false)
        }
    }
}
