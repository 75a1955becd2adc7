/*
 * Asks the user to re-enter the phone number already bound to the account before moving on to the
 * screen that binds a new one. onCreate shows the title and a description containing the stored
 * phone, then attaches a text watcher that enables the Next button and gives it a click handler. A
 * well-formed number is posted as a JSON body together with the stored token and the current time
 * while a loading dialog is shown. The reply reaches the handler, which hides the dialog. When the
 * return code equals "0000" it opens BindPhoneNumberActivity and finishes this screen; otherwise
 * it toasts the returned note.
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
import android.widget.EditText
import android.widget.TextView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoadingNormalDialogFragment
import org.xutils.http.RequestParams

class ModifyPhoneActivity : BaseWhiteStatusBarActivity() {
    /**
     * Created lazily on the first show and then reused, so every later toggleLoading call acts on
     * the same dialog instance.
     */
    private var loadingDialog: LoadingNormalDialogFragment? = null

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            toggleLoading(false)
            when (msg.what) {
                0 -> ToastUtil.showShort(R.string.network_exception)
                1 -> {
                    val pathStore = PathStore(msg.obj.toString())
                    if ("0000" == pathStore.getReturnCode()) {
                        BindPhoneNumberActivity.start(this@ModifyPhoneActivity)
                        finish()
                    } else {
                        ToastUtil.showShort(pathStore.getReturnNote())
                    }
                }
            }
        }
    }

    private fun showTitleAndDesc() {
        findViewById<TextView>(R.id.titleTt).text = "换绑手机"
        val userInfo = SettingUtil.getUserInfo()
        val tvDesc = findViewById<TextView>(R.id.tv_desc)
        // Falls back to an empty string, so a missing user or phone yields the sentence with no
        // number in it rather than the text "null".
        val userPhone = userInfo?.phone ?: ""
        tvDesc.text = ("在绑定新手机号之前，需要完整输入现在已经绑定的手机号" +
                "$userPhone" + "验证身份")
    }

    private fun sendPhoneValidation(phone: String) {
        // Any exception while building or sending the request is caught here, and the dialog
        // opened on the next line is closed again.
        try {
            toggleLoading(true)
            val pathStore = PathStore()
            // The token is null when no user info is stored, and it is put into the payload as it
            // is.
            pathStore.putPojoValue(
                "token", SettingUtil.getUserInfo()?.token
            )
            pathStore.putPojoValue("phone", phone)
            pathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())

            val requestParams = RequestParams()
            // The whole payload travels as one form field named json rather than as separate
            // parameters.
            requestParams.addBodyParameter("json", pathStore.toJson())

            // The handler passed here receives the reply; 1 is the message code its parsing branch
            // matches.
            HttpUtil.sendPost(
                requestParams,
                "https://203.0.113.10:8080/v2/app/user/validPhone", handler,
                1
            )
        } catch (e: Exception) {
            e.printStackTrace()
            toggleLoading(false)
        }
    }

    private fun bindInputListener() {
        val eInputPhone = findViewById<EditText>(R.id.edt_input_phone)
        eInputPhone.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Because of the disabled check, the click listener is attached only once, on the
                // first non-empty text. The button is never disabled again here, so clearing the
                // field afterwards leaves it clickable, and the click handler therefore re-checks
                // for empty input.
                if (s.length > 0 && !findViewById<TextView>(R.id.tv_next).isEnabled) {
                    findViewById<TextView>(R.id.tv_next).isEnabled = s.length > 0
                    findViewById<TextView>(R.id.tv_next).setOnClickListener {
                        val inputPhone = findViewById<EditText>(R.id.edt_input_phone).text.toString()
                        if (TextUtils.isEmpty(inputPhone)) {
                            ToastUtil.showShort("请输入已绑定的手机号！")
                            findViewById<EditText>(R.id.edt_input_phone).requestFocus()
                            return@setOnClickListener
                        }
                        // GlobalUtil.isPhone decides whether the format is acceptable. Only a
                        // passing number reaches the network call; otherwise focus goes back to
                        // the field.
                        if (GlobalUtil.isPhone(inputPhone)) {
                            sendPhoneValidation(inputPhone)
                        } else {
                            ToastUtil.showShort("请输入正确的手机号码！")
                            findViewById<EditText>(R.id.edt_input_phone).requestFocus()
                        }
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    /**
     * content overrides the message only when it is non-empty. The default text is set once, when
     * the dialog is first created, so an earlier override stays in place for later shows that pass
     * null content.
     */
    private fun toggleLoading(show: Boolean, content: String? = null) {
        if (show) {
            if (loadingDialog == null) {
                loadingDialog = LoadingNormalDialogFragment(false)
                loadingDialog?.setContent("验证中，请稍等...")
            }
            if (!TextUtils.isEmpty(content)) {
                loadingDialog?.setContent(content!!)
            }
            loadingDialog?.show(supportFragmentManager, "WXPayEntryActivity")
        } else {
            loadingDialog?.dismiss()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_phone)
        showTitleAndDesc()
        bindInputListener()
    }

    companion object {

        fun start(context: Context?) {
            // A null context is ignored silently instead of throwing.
            if (context == null)
                return
            context.startActivity(
                Intent(
                    context,
                    ModifyPhoneActivity::class.java
                )
            )
        }
    }
}
