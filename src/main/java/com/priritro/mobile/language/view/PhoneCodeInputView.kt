/*
 * Collects a four-character verification code through one EditText and mirrors it into four
 * TextViews. Each typed entry is moved out of the EditText into the codes list, and a delete key
 * press removes the last entry. Both paths then redraw the four boxes with showCode, which reports
 * to the OnInputListener: onSucess with the joined code once four entries are held, onInput
 * otherwise.
 */
package com.priritro.mobile.language.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.priritro.mobile.language.R

class PhoneCodeInputView : RelativeLayout {

    /** 真正输入的EditText  */
    private var edt_input: EditText? = null

    /** 显示验证码用的TextView  */
    private var tv_code_1: TextView? = null
    private var tv_code_2: TextView? = null
    private var tv_code_3: TextView? = null
    private var tv_code_4: TextView? = null

    /** 输入法管理器  */
    private var imm: InputMethodManager? = null

    /** 验证码字符队列  */
    private val codes = ArrayList<String>()

    private var onInputListener: OnInputListener? = null

    constructor(mContext: Context) : super(mContext)

    /**
     * Layout and listeners are set up only in this constructor, the one LayoutInflater uses for
     * XML.
     */
    constructor(mContext: Context, mAttributeSet: AttributeSet) : super(mContext, mAttributeSet) {
        loadView()
    }

    private fun callBack() {
        if (onInputListener == null) {
            return
        }
        // Runs after every add and delete, so deleting from four entries back to three sends
        // onInput again.
        if (codes.size == 4) {
            onInputListener?.onSucess(getPhoneCode())
        } else {
            onInputListener?.onInput()
        }
    }

    /**
     * 初始化事件
     */
    private fun initEvent() {
        edt_input?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Clearing the EditText fires this watcher again with empty text, which the
                // isNotEmpty check ignores. Whatever text arrived is stored as one entry, so
                // pasting 12 fills one box with 12. Once four entries are held, new input is
                // cleared and dropped.
                if (editable != null && editable.isNotEmpty()) {
                    //每当有新增的字符时
                    edt_input?.setText("")
                    if (codes.size < 4) {
                        codes.add(editable.toString())
                        showCode()
                    }
                }
            }
        })
        // Only ACTION_DOWN counts, so one press removes one entry; returning true consumes the
        // key, and with no entries it returns false so the EditText handles it.
        edt_input?.setOnKeyListener(OnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL
                    && event.action == KeyEvent.ACTION_DOWN && codes.size > 0) {
                codes.removeAt(codes.size - 1)
                showCode()
                return@OnKeyListener true
            }
            false
        })
    }

    private fun initView(view: View) {
        tv_code_1 = view.findViewById(R.id.tv_code_1)
        tv_code_2 = view.findViewById(R.id.tv_code_2)
        tv_code_3 = view.findViewById(R.id.tv_code_3)
        tv_code_4 = view.findViewById(R.id.tv_code_4)
        edt_input = view.findViewById(R.id.edt_input)
    }

    /**
     * 加载View
     */
    private fun loadView() {
        imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = LayoutInflater.from(context).inflate(R.layout.view_phone_code_input, this)
        initView(view)
        initEvent()
    }

    /**
     * 展示验证码
     */
    private fun showCode() {
        // With codes [1, 2], boxes one and two show 1 and 2, and boxes three and four are blanked.
        val size = codes.size
        val code1 = if (size >= 1) codes[0] else ""
        val code2 = if (codes.size >= 2) codes[1] else ""
        val code3 = if (codes.size >= 3) codes[2] else ""
        val code4 = if (codes.size >= 4) codes[3] else ""
        tv_code_1?.text = code1
        tv_code_2?.text = code2
        tv_code_3?.text = code3
        tv_code_4?.text = code4
        callBack()
    }

    /**
     * Resets the list and the boxes without calling the listener.
     */
    fun clearTexts() {
        codes.clear()
        tv_code_1?.text = ""
        tv_code_2?.text = ""
        tv_code_3?.text = ""
        tv_code_4?.text = ""
    }


    fun getPhoneCode(): String {
        val str = StringBuilder()
        for (s in codes) {
            str.append(s)
        }
        return str.toString()
    }


    fun setOnInputListener(onInputListener: OnInputListener) {
        this.onInputListener = onInputListener
    }

    fun showSoftInput() {
        if (imm != null) {
            // Posted 200 ms later on the EditText's queue; does nothing if the input manager was
            // never obtained.
            edt_input?.postDelayed({ imm?.showSoftInput(edt_input, 0) }, 200)
        }
    }

    interface OnInputListener {
        fun onInput()
        fun onSucess(code: String)
    }

}
