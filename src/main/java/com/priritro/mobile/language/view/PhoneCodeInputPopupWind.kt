/*
 * Shows a full-screen, focusable popup holding a PhoneCodeInputView and a resend button, and runs
 * a resend countdown on that button. The input listener given at construction is passed to the
 * code view in init(). The get-code listener is set afterwards and receives both the button click
 * and the dismiss. toGetCode() disables the button and starts the countdown, which posts one
 * runnable per second on the handler; dismissing stops it.
 */
package com.priritro.mobile.language.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.PopupWindow
import android.widget.TextView

import com.priritro.mobile.language.R

class PhoneCodeInputPopupWind(var context: Context, var inputListener: PhoneCodeInputView.OnInputListener? = null) : PopupWindow(context) {

    /**
     * These fields sit above the init block on purpose: Kotlin runs property initializers and init
     * blocks in declaration order, so a field declared below it would have its null initializer
     * overwrite what init() assigned.
     */
    private var piv_code: PhoneCodeInputView? = null
    private var tv_get_code: TextView? = null
    private var getCodeListener: OnGetCodeListener? = null

    private var isCancel = false
    /**
     * Set false when a countdown starts and true on dismiss; each tick checks it first, so a
     * runnable that is already running does no further work.
     */
    private var isFinish = false

    init {
        init()
    }

    /**
     * The handler only schedules the countdown; dismissing clears what it has scheduled, and a
     * countdown started after the popup is shown again runs on it.
     */
    @SuppressLint("HandlerLeak")
    private var handler: Handler? =
        object : Handler() {
            override fun handleMessage(msg: Message) {

            }
        }

    @SuppressLint("WrongConstant")
    private fun init() {
        val inflater = context
            .getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_popup_phone_code, null)
        tv_get_code = view.findViewById(R.id.tv_get_code)
        piv_code = view.findViewById(R.id.piv_code)
        if (inputListener != null) piv_code?.setOnInputListener(inputListener!!)

        tv_get_code?.setOnClickListener { getCodeListener?.getCode() }

        // 设置外部不可点击
        this.isOutsideTouchable = false

        contentView = view

        // 设置弹出窗口的宽
        this.width = ViewGroup.LayoutParams.MATCH_PARENT
        // 设置弹出窗口的高
        this.height = ViewGroup.LayoutParams.MATCH_PARENT
        // 设置弹出窗口的动画
        this.animationStyle = R.style.Popupwindow
        val dw = BitmapDrawable()
        // 设置弹出窗口的背景
        this.setBackgroundDrawable(dw)
        // 设置弹出窗口可聚焦
        this.isFocusable = true
        // 设置弹出窗口可点击
        this.isTouchable = true

        // Reports the dismiss before dropping the listener, so setGetCodeListener must be called
        // again before the popup is reused.
        this.setOnDismissListener {
            getCodeListener?.OnDismiss()

            isFinish = true
            handler?.removeCallbacksAndMessages(null)
            getCodeListener = null
        }


        (context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(
            1500,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }


    fun clearTexts() {
        piv_code?.clearTexts()
    }


    fun setCancel(cancel: Boolean) {
        isCancel = cancel
    }

    fun setGetCodeListener(getCodeListener: OnGetCodeListener) {
        this.getCodeListener = getCodeListener
    }

    /**
     * Trace: ticks 1 to 60 show 59s down to 0s, one per second; tick 61 finds 0, re-enables the
     * button and stops posting, so a resend is possible about 61 seconds after the start.
     */
    fun startCountBackwards() {
        var secondsLeft = 60
        isFinish = false
        handler?.postDelayed(object : Runnable {
            override fun run() {
                if (!isFinish) {
                    if (secondsLeft > 0) {
                        secondsLeft--
                        tv_get_code?.text = "$secondsLeft" + "s重新发送"
                        handler?.postDelayed(this, 1000)
                    } else {
                        tv_get_code?.isEnabled = true
                        tv_get_code?.text = "重新发送"
                    }
                }
            }
        }, 1000)
    }

    /**
     * Shows 60s right away because the first tick only lands one second later.
     */
    fun toGetCode() {
        tv_get_code?.isEnabled = false
        tv_get_code?.text = "60s重新发送"
        startCountBackwards()
    }

    interface OnGetCodeListener {
        fun getCode()
        fun OnDismiss()
    }

}
