/*
 * Shows a small untitled loading dialog with a text line (tv) and an animated image (iv), both set
 * from outside. setContent stores the text and writes it to the view if one exists.
 * onActivityCreated replays the stored text through setData, so text set before the dialog is
 * shown still appears. The animation starts in onStart and is cleared in onStop, so it runs only
 * while the dialog is visible. Cancelability comes from the constructor flag, and null counts as
 * false.
 */
package com.priritro.mobile.language.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator

import androidx.fragment.app.DialogFragment

import com.blankj.utilcode.util.ScreenUtils
import com.priritro.mobile.language.R
import kotlinx.android.synthetic.main.fragment_loading_normal_dialog.view.*

class LoadingNormalDialogFragment(var cancel: Boolean? = false) : DialogFragment() {
    // Holds the last text given to setContent, so setData can apply it once the view exists.
    private var content: String? = null

    @SuppressLint("WrongConstant")
    private fun setData() {
        // A null or empty text leaves the layout's default text in place.
        if (!TextUtils.isEmpty(content)) {
            view?.run {
                tv?.text = content
            }
        }
    }

    fun clearLoadingAnimation() {
        view?.run {
            iv?.clearAnimation()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = cancel ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_loading_normal_dialog, container)
    }

    override fun onStart() {
        // 修改dialog的大小
        var dialogWidth = ScreenUtils.getScreenWidth().toDouble() * 0.85
        // Width is 85% of the screen width and height is a third of that width, so a 1080 px wide
        // screen gives 918 x 306.
        dialog?.window?.setLayout(dialogWidth.toInt(), dialogWidth.toInt() / 3)
        super.onStart()
        showLoadingAnimation()
    }

    override fun onStop() {
        super.onStop()
        clearLoadingAnimation()
    }

    fun setContent(content: String) {
        this@LoadingNormalDialogFragment.content = content
        view?.run {
            tv?.text = content
        }
    }

    fun showLoadingAnimation() {
        // 加载动画对象
        val anim: Animation? = AnimationUtils.loadAnimation(context, R.anim.loading)
        // 将动画的插入器设置为线性
        anim?.run {
            // A linear interpolator keeps the animation's rate constant instead of easing at each
            // start and end.
            interpolator = LinearInterpolator()
        }
        view?.run {
            iv?.startAnimation(anim)
        }
    }
}
