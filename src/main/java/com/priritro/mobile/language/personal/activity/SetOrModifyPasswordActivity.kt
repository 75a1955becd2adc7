/*
 * Lets the user set a first password or change an existing one, and sends the new value to the
 * server. The caller chooses the mode through start(), which stores the type as the "type" extra.
 * onCreate reads that extra into pageType and shows or hides the old-password field. A submit
 * click is throttled, then checked by validateInput, then sent by requestSetPassword with the
 * handler as the callback. The handler then hides the shared loadingDialog and acts on the
 * server's return code. pageType has to be read before any of these steps, because each step
 * branches on it.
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
import android.widget.EditText
import android.widget.TextView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.api.PathStore
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.base.event.ModifyUserInfoEvent
import com.priritro.mobile.language.utils.AESUtil
import com.priritro.mobile.language.utils.GlobalUtil
import com.priritro.mobile.language.utils.HttpUtil
import com.priritro.mobile.language.utils.SettingUtil
import com.priritro.mobile.language.utils.ToastUtil
import com.priritro.mobile.language.view.LoadingNormalDialogFragment
import com.priritro.mobile.language.view.LoginPopupWindow
import org.greenrobot.eventbus.EventBus
import org.xutils.http.RequestParams

/**
 * 设置密码和修改密码页面
 */
class SetOrModifyPasswordActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {
    //页面类型 1是设置密码页面 2是修改密码页面
    private var pageType: Int? = null

    /**
     * Created on the first show and reused after that. Every handler message dismisses it,
     * whichever branch runs.
     */
    private var loadingDialog: LoadingNormalDialogFragment? = null

    /**
     * Handler() with no Looper binds to the thread that builds the activity, so handleMessage runs
     * on the UI thread and can touch views.
     */
    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Dismissed before branching, so the spinner also clears on transport failure (what
            // 0).
            showLoadingDialog(false)
            when (msg.what) {
                0 -> {
                    ToastUtil.showShort(R.string.hz_tip_error1)
                }
                1 -> {
                    // For what 1, msg.obj holds the response text. PathStore wraps it, and its
                    // returnCode picks one of three branches.
                    val pathStore = PathStore(msg.obj.toString())
                    if (pathStore.returnCode == "0000") {
                        // Runs on success for every page type, before the type-specific toast.
                        SettingUtil.savePwdIden("0")
                        when (pageType) {
                            1 -> {
                                ToastUtil.showShort("设置密码成功")
                                // Only the set-password mode posts ModifyUserInfoEvent. Modify
                                // mode just shows a toast.
                                EventBus.getDefault().post(ModifyUserInfoEvent(1))
                            }
                            2 -> {
                                ToastUtil.showShort("修改密码成功")
                            }
                        }
                        // Any success code closes the screen, even for a pageType that matches
                        // neither branch.
                        finish()
                    } else if (pathStore.returnCode == PathStore.CODE_THREE) {
                        // This return code opens the login popup instead of showing the server
                        // note.
                        LoginPopupWindow(false, true).show(supportFragmentManager, "loginDialog")
                    } else {
                        // Any other code shows the server's returnNote as is.
                        ToastUtil.showShort(pathStore.returnNote)
                    }
                }
            }
        }
    }

    /**
     * finish() inside initPageType does not return from onCreate, so view setup and listeners
     * still run for an invalid type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_or_modify_password)
        initPageType()
        setupViewsForType()
        setupListeners()
    }

    private fun initPageType() {
        // A missing "type" extra gives the default -1.
        pageType = intent?.getIntExtra("type", -1)
        // Only -1 is rejected. A value such as 3 passes, matches no branch later, and so submit
        // does nothing.
        if (pageType == -1) {
            ToastUtil.showShort("页面打开有误")
            finish()
        }
    }

    @SuppressLint("WrongConstant")
    private fun setupViewsForType() {
        // Mode 1 hides the old-password input and its divider line. Mode 2 shows them again.
        when (pageType) {
            1 -> {
                findViewById<EditText>(R.id.edt_input_oldPs).visibility = View.GONE
                findViewById<View>(R.id.v_line).visibility = View.GONE
                findViewById<TextView>(R.id.titleTt).text = "设置密码"
            }
            2 -> {
                findViewById<EditText>(R.id.edt_input_oldPs).visibility = View.VISIBLE
                findViewById<View>(R.id.v_line).visibility = View.VISIBLE
                findViewById<TextView>(R.id.titleTt).text = "修改密码"
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows a toast: new password empty,
     * confirm empty, old password empty (mode 2 only), GlobalUtil.isPass, then equality. For
     * example, "abc123" against "abc124" gets past the empty checks. If isPass accepts "abc123",
     * the mismatch toast appears and nothing is sent.
     */
    private fun validateInput() {
        val password = findViewById<EditText>(R.id.edt_input_newPs).text.toString()
        val confirmPassword = findViewById<EditText>(R.id.edt_input_newPs_again).text.toString()

        if (TextUtils.isEmpty(password)) {
            ToastUtil.showShort("请输入新密码")
            findViewById<EditText>(R.id.edt_input_newPs).requestFocus()
            return
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            ToastUtil.showShort("请输入您要确认的密码")
            findViewById<EditText>(R.id.edt_input_newPs).requestFocus()
            return
        }

        when (pageType) {
            1 -> {
                // isPass is checked before equality. A rejected password therefore shows the
                // format message even when the two entries also differ.
                if (GlobalUtil.isPass(password)) {
                    if (password == confirmPassword) {
                        requestSetPassword()
                    } else {
                        ToastUtil.showShort("两次输入的密码不一致!")
                    }
                } else {
                    ToastUtil.showShort("请输入6到16位密码！")
                    findViewById<EditText>(R.id.edt_input_oldPs).requestFocus()
                }
            }
            2 -> {
                // The old password is only checked for being non-empty here. Whether it is correct
                // is left to the server through oldPwd.
                if (TextUtils.isEmpty(findViewById<EditText>(R.id.edt_input_oldPs).text.toString())) {
                    ToastUtil.showShort("请输入旧密码")
                    findViewById<EditText>(R.id.edt_input_oldPs).requestFocus()
                    return
                }
                if (GlobalUtil.isPass(password)) {
                    if (password == confirmPassword) {
                        requestSetPassword()
                    } else {
                        ToastUtil.showShort("两次输入的密码不一致!")
                    }
                } else {
                    ToastUtil.showShort("请输入6到16位密码！")
                    findViewById<EditText>(R.id.edt_input_oldPs).requestFocus()
                }
            }
        }
    }

    private fun setupListeners() {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
    }

    private fun showLoadingDialog(show: Boolean) {
        if (show) {
            if (loadingDialog == null) {
                loadingDialog = LoadingNormalDialogFragment(true)
                loadingDialog?.setContent("正在提交，请稍等...")
            }
            loadingDialog?.show(supportFragmentManager, "SetOrModifyPasswordActivity")
        } else {
            loadingDialog?.dismiss()
        }
    }

    /**
     * The fields are read again from the EditTexts at send time. The JSON holds currentTime,
     * token, the AES-encoded newPwd and, in mode 2 only, oldPwd. It is posted as form field "json"
     * with what 1, so the handler's response branch processes it.
     */
    private fun requestSetPassword() {
        try {
            showLoadingDialog(true)
            val pathStore = PathStore()
            pathStore.putPojoValue("currentTime", GlobalUtil.getCurrentTime())
            val userInfo = SettingUtil.getUserInfo()
            // If no user info is stored, a null token is put into the JSON.
            pathStore.putPojoValue("token", userInfo?.token)
            pathStore.putPojoValue("newPwd",
                AESUtil.aesEncode(findViewById<EditText>(R.id.edt_input_newPs).text.toString()))
            if (pageType == 2) {
                pathStore.putPojoValue("oldPwd",
                    AESUtil.aesEncode(findViewById<EditText>(R.id.edt_input_oldPs).text.toString()))
            }
            val params = RequestParams()
            params.addBodyParameter("json", pathStore.toJson())
            HttpUtil.sendPost(params, "https://203.0.113.10:8080/v2/app/user/setPwd", handler, 1)
        } catch (e: Exception) {
            e.printStackTrace()
            showLoadingDialog(false)
        }
    }

    companion object {
        /**
         * A null context returns without doing anything. type becomes the extra that initPageType
         * reads.
         */
        fun start(context: Context?, type: Int) {
            if (context == null) {
                return
            }
            val intent = Intent(context, SetOrModifyPasswordActivity::class.java)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tv_submit -> {
                // When isFastClick reports a rapid repeat, validation is skipped and only a toast
                // is shown.
                if (!GlobalUtil.isFastClick()) {
                    validateInput()
                } else {
                    ToastUtil.showShort("点击次数频繁")
                }
            }
        }
    }
}
