/*
 * Shows the payment-success screen. onCreate loads the layout, hides the register button and sets
 * two buttons to two thirds of the screen width. Of those two buttons, only the learn button gets
 * a click handler, and it opens the already-bought course screen.
 */
package com.priritro.mobile.language.pay

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.BaseWhiteStatusBarActivity
import com.priritro.mobile.language.course.activity.AlreadyBoughtCourseActivity

/**
 * 支付成功画面
 */
class PaySuccessActivity : BaseWhiteStatusBarActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_success_layout)
        adjustButtonWidths()
        setupListeners()
    }

    @SuppressLint("WrongConstant")
    private fun adjustButtonWidths() {
        // The literal 4 equals View.INVISIBLE, so the register button is hidden but still takes up
        // its space in the layout; the lint suppression above covers using the raw number.
        findViewById<TextView>(R.id.tv_register).visibility = 4
        val screenWidth = ScreenUtils.getScreenWidth()
        val btnParams1 = findViewById<TextView>(R.id.tv_to_learn).layoutParams
        // The multiplication happens before the division, so truncation happens only once. For
        // example, a 1080 px wide screen gives 1080 * 2 / 3 = 720 px.
        btnParams1.width = screenWidth * 2 / 3
        // The params are assigned back because setLayoutParams requests a new layout; changing the
        // width field alone would not request one.
        findViewById<TextView>(R.id.tv_to_learn).layoutParams = btnParams1
        val btnParams2 = findViewById<TextView>(R.id.tv_check_order).layoutParams
        btnParams2.width = screenWidth * 2 / 3
        findViewById<TextView>(R.id.tv_check_order).layoutParams = btnParams2
    }

    private fun setupListeners() {
        findViewById<TextView>(R.id.tv_to_learn).setOnClickListener(this)
    }

    /**
     * Only tv_to_learn is registered with this listener, so it is the only id this branch can
     * receive; tv_check_order has no handler here.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_to_learn -> AlreadyBoughtCourseActivity.start(this)
        }
    }
}
