/*
 * Lets a user reset a forgotten password in two network steps. The form is checked locally, the
 * phone number is posted to request an SMS code, and then the code typed into a popup is posted
 * with the encoded new password. Both responses arrive at one Handler, which tells them apart by
 * the what value given to HttpUtil.sendPost: 1 for the SMS step and 2 for the reset step. The
 * popup, the loading dialog and the codeRequested flag are shared by the Handler, the popup
 * callbacks and the request methods.
 */
package com.priritro.mobile.language.personal.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.Gravity
import com.blankj.utilcode.util.ActivityUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.utils.AESUtil
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoadingNormalDialogFragment
import com.priritro.mobile.language.view.LoginPopupWindow
import com.priritro.mobile.language.view.PhoneCodeInputPopupWind
import com.priritro.mobile.language.view.PhoneCodeInputView
import kotlinx.android.synthetic.main.activity_forget_password_modify.*
import org.xutils.http.RequestParams

class ForgetPasswordModifyActivity : BaseWhiteStatusBarActivity() {

    /**
     * Created on the first showLoading(true) and reused after that, so there is one dialog object
     * per activity.
     */
    private var loadingDialog: LoadingNormalDialogFragment? = null
    /**
     * Set only in showCodeInput, so the ?. calls on it do nothing until an SMS response with
     * return code "0000" arrives.
     */
    private var codeInputWindow: PhoneCodeInputPopupWind? = null

    companion object Launcher {
        /**
         * A null context makes this do nothing.
         */
        fun start(context: Context?) {
            context?.apply {
                startActivity(Intent(this, ForgetPasswordModifyActivity::class.java))
            }
        }
    }

    @SuppressLint("WrongConstant")
    private fun initTitle() {
        titleTt.text = "找回密码"
    }

    /**
     * The checks run in a fixed order and stop at the first failure, focusing that field except on
     * a mismatch. For example, an empty confirm field is reported before the phone or length
     * checks run.
     */
    private fun submitForm() {
        val newPs = edt_input_newPs.text.toString()
        val newPsAgain = edt_input_newPs_again.text.toString()

        if (TextUtils.isEmpty(newPs)) {
            ToastUtil.showShort("请输入新密码")
            edt_input_newPs.requestFocus()
            return
        }

        if (TextUtils.isEmpty(newPsAgain)) {
            ToastUtil.showShort("请输入您要确认的密码")
            edt_input_newPs_again.requestFocus()
            return
        }

        val phone = edt_input_phone.text.toString()
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showShort("请输入绑定的手机号")
            edt_input_phone.requestFocus()
            return
        }

        if (!GlobalUtil.isPass(newPs)) {
            ToastUtil.showShort("请输入6到16位密码！")
            edt_input_newPs.requestFocus()
            return
        }

        if (newPs != newPsAgain) {
            ToastUtil.showShort("两次输入的密码不一致!")
            return
        }

        sendSmsCode(phone)
    }

    /**
     * True between a resend tapped in the popup and the next SMS response with return code "0000",
     * which then reuses the open popup instead of building a new one.
     */
    private var codeRequested = false

    @SuppressLint("HandlerLeak")
    private val responseHandler: Handler = object : Handler() {
        // Every message hides the loading dialog first, matching the showLoading(true) that each
        // request made.
        override fun handleMessage(msg: Message) {
            showLoading(false)

            when (msg.what) {
                0 -> ToastUtil.showShort(R.string.server_error)
                // SMS response: "0000" opens or refreshes the code popup, CODE_THREE shows a login
                // popup that cannot be cancelled, and any other code shows returnNote.
                1 -> {
                    val store = PathStore(msg.obj.toString())
                    when (store.returnCode) {
                        "0000" -> {
                            showCodeInput()
                        }
                        PathStore.CODE_THREE -> {
                            LoginPopupWindow(cancel = false, isOverdue = true)
                                    .show(supportFragmentManager, "loginDialog")
                        }
                        else -> {
                            ToastUtil.showShort(store.returnNote)
                        }
                    }
                }
                // Reset response: "0000" closes the popup and finishes both this activity and
                // SetOrModifyPasswordActivity. Any other code keeps the popup open and clears its
                // digits so the user can retry.
                2 -> {
                    val store = PathStore(msg.obj.toString())
                    when (store.returnCode) {
                        "0000" -> {
                            codeInputWindow?.dismiss()
                            ToastUtil.showShort("已成功设置新的密码")
                            ActivityUtils.finishActivity(SetOrModifyPasswordActivity::class.java)
                            finish()
                        }
                        PathStore.CODE_THREE -> {
                            LoginPopupWindow(cancel = false, isOverdue = true)
                                    .show(supportFragmentManager, "loginDialog")
                        }
                        else -> {
                            ToastUtil.showShort(store.returnNote)

                            // 清除已输入内容
                            codeInputWindow?.clearTexts()
                        }
                    }
                }
            }
        }
    }


    /**
     * On a resend, this calls toGetCode on the existing popup and clears the flag. Otherwise it
     * builds a new popup, centres it over the submit button and starts its countdown.
     */
    private fun showCodeInput() {
            if (codeRequested) {
                codeInputWindow?.toGetCode()
                codeRequested = false
            }else{
                codeInputWindow = PhoneCodeInputPopupWind(this@ForgetPasswordModifyActivity, object : PhoneCodeInputView.OnInputListener {
                    override fun onInput() {
                    }

                    override fun onSucess(code: String) {
                        resetPassword(code)
                    }
                })
                codeInputWindow?.setGetCodeListener(object : PhoneCodeInputPopupWind.OnGetCodeListener {
                    override fun OnDismiss() {
                    }

                    // Sets the flag before sending so the next "0000" response takes the reuse
                    // branch. The phone is read from the field again.
                    override fun getCode() {
                        codeRequested = true
                        sendSmsCode(edt_input_phone.text.toString())
                    }

                })
                codeInputWindow?.showAtLocation(tv_submit, Gravity.CENTER, 0, 0)
                codeInputWindow?.startCountBackwards()
            }

    }

    /**
     * Posts time, phone and device id as JSON with what value 1. If building or sending throws,
     * the loading dialog is hidden here, because otherwise only the Handler hides it.
     */
    private fun sendSmsCode(phone: String) {
        try {
            showLoading(true)
            // 联网获取数据
            val store = PathStore()
            store.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            store.putPojoValue("phone", phone)
            store.putPojoValue("deviceNo", GlobalUtil.getDeviceId())
            val params = RequestParams()
            params.addBodyParameter("json", store.toJson())
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/user/findPwdSmsSend", responseHandler, 1)
        } catch (e: Exception) {
            e.printStackTrace()
            showLoading(false)
        }
    }

    /**
     * Phone and password are read from the fields when the code is sent, not taken from
     * submitForm's checked values. The password is passed through AESUtil.aesEncode.
     */
    private fun resetPassword(code: String) {
        try {
            showLoading(true)
            // 联网获取数据
            val store = PathStore()
            store.putPojoValue("vcode", code)
            store.putPojoValue("deviceNo", GlobalUtil.getDeviceId())
            store.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            store.putPojoValue("phone", edt_input_phone.text.toString())
            store.putPojoValue("newPwd", AESUtil.aesEncode(edt_input_newPs.text.toString()))

            val params = RequestParams()
            params.addBodyParameter("json", store.toJson())
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/user/findPwd", responseHandler, 2)
        } catch (e: Exception) {
            e.printStackTrace()
            showLoading(false)
        }
    }

    //绑定提交设置
    private fun bindSubmitClick() {
        tv_submit.setOnClickListener {
            if (GlobalUtil.isFastClick()) {
                ToastUtil.showShort("点击次数频繁")
                return@setOnClickListener
            }
            submitForm()
        }
    }

    private fun showLoading(show: Boolean) {
        if (show) {
            if (loadingDialog == null) {
                loadingDialog = LoadingNormalDialogFragment(true)
                loadingDialog?.setContent("正在提交，请稍等...")
            }
            loadingDialog?.show(supportFragmentManager, "ForgetPasswordModifyActivity")
        } else {
            loadingDialog?.dismiss()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initTitle and bindSubmitClick, because both reach views
        // through synthetic properties tied to this layout.
        setContentView(R.layout.activity_forget_password_modify)

        initTitle()
        bindSubmitClick()
    }
}
