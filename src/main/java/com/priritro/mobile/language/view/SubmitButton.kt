/*
 * Wraps a text label, a loading spinner and a finish icon in a frame, and switches between them as
 * a submit button. startLoading disables the view and the inner frame, hides the label and spins
 * the loading image. finishLoading re-enables both and swaps the spinner for the finish icon,
 * while initSubmitBtn restores the label and hides both images. The label comes from the
 * submit_text XML attribute or from setText.
 */
package com.priritro.mobile.language.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.priritro.mobile.language.R

class SubmitButton(context: Context, set: AttributeSet) : FrameLayout(context, set) {

    private val tvSubmit: TextView
    private val flSubmit: FrameLayout
    /**
     * Nullable, unlike the other views; both animation helpers skip it when the layout has no
     * iv_loading.
     */
    private val ivLoading: ImageView?
    private val ivFinish: ImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_submit_button, this)
        flSubmit = findViewById(R.id.fl_submit)
        tvSubmit = findViewById(R.id.tv_submit)
        ivLoading = findViewById(R.id.iv_loading)
        ivFinish = findViewById(R.id.iv_finish)
        val typeArray = context.obtainStyledAttributes(set, R.styleable.SubmitButton)
        val n = typeArray.indexCount
        // Only attributes present in the XML are listed; submit_text is read as a resource id
        // first, and if that is 0 the raw string is used.
        for (i in 0..n - 1) {
            val attr = typeArray.getIndex(i)
            when (attr) {
                R.styleable.SubmitButton_submit_text -> {
                    val res = typeArray.getResourceId(R.styleable.SubmitButton_submit_text, 0)
                    val btnText = if (res > 0) typeArray.resources.getText(res) else typeArray.getString(R.styleable.SubmitButton_submit_text)
                    tvSubmit.text = btnText
                }
            }
        }
        // The typed array must be recycled after use.
        typeArray.recycle()
    }

    /**
     * 清除加载的动画
     */
    private fun clearLoadingAnimation() {
        ivLoading?.let {
            it.clearAnimation()
            it.visibility = View.GONE
        }
    }

    /**
     * 添加加载的动画
     */
    private fun showLoadingAnimation() {
        val interpolator = LinearInterpolator()
        val animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation)
        animation.interpolator = interpolator
        ivLoading?.let {
            it.visibility = View.VISIBLE
            it.startAnimation(animation)
        }
    }

    /**
     * 完成加载
     */
    fun finishLoading() {
        this.isEnabled = true
        this.flSubmit.isEnabled = true
        clearLoadingAnimation()
        // The label stays hidden, as startLoading left it, until initSubmitBtn shows it again.
        ivFinish.visibility = View.VISIBLE

    }

    /**
     * 初始化按钮
     */
    @SuppressLint("WrongConstant")
    fun initSubmitBtn() {
        this.isEnabled = true
        flSubmit.isEnabled = true
        tvSubmit.visibility = View.VISIBLE
        ivFinish.visibility = View.GONE
        clearLoadingAnimation()
    }

    /**
     * 是否可用，可点击
     */
    fun setSubmitBtnEnable(enable: Boolean) {
        // Only the inner frame changes; this view's own enabled state is left as it is.
        flSubmit.isEnabled = enable
    }

    /**
     * 设置文本
     */
    fun setText(txt: String?) {
        if (txt != null) {
            tvSubmit.text = txt
        }
    }

    /**
     * 开始加载
     */
    fun startLoading() {
        this.isEnabled = false
        flSubmit.isEnabled = false
        tvSubmit.visibility = View.GONE
        showLoadingAnimation()
    }

}
