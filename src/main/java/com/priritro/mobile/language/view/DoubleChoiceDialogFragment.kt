/*
 * Shows a confirm dialog with content text, an optional title, an OK button and an optional cancel
 * button, all given through the constructor or the setters. setData fills the inflated layout in
 * onActivityCreated, after onCreateView, so requireView succeeds there. Each button dismisses the
 * dialog before running its callback. onStart gives the window a transparent background and a
 * width of 85% of the screen.
 */
package com.priritro.mobile.language.view

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.blankj.utilcode.util.ScreenUtils
import com.priritro.mobile.language.R

class DoubleChoiceDialogFragment(var itemClick: (() -> Unit)? = null, var content: String, var okStr: String, private var title: String? = null, var cancelStr: String? = null, @set:JvmName("cancelClickValue") var cancelClick: (()-> Unit)? = null) : DialogFragment() {
    /**
     * The JvmName setter names keep the generated property setters from clashing on the JVM with
     * the explicit setSingleDialog, setCancelAble and setCancelClick functions.
     */
    @set:JvmName("singleDialogValue") var isSingleDialog = false
    @set:JvmName("cancelAbleValue") var cancelAble = true

    fun setSingleDialog(single: Boolean) { isSingleDialog = single }

    fun setCancelAble(able: Boolean) { cancelAble = able }

    fun setCancelClick(click: () -> Unit) { cancelClick = click }

    @SuppressLint("WrongConstant")
    private fun setData() {
        isCancelable = cancelAble
        // A null or empty title hides the title view and recolors the content text instead.
        if (TextUtils.isEmpty(title)) {
            requireView().findViewById<TextView>(R.id.tv_title).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_content).setTextColor(Color.parseColor("#00083c"))
        } else requireView().findViewById<TextView>(R.id.tv_title).text = title

        if (!TextUtils.isEmpty(cancelStr)) {
            requireView().findViewById<TextView>(R.id.tv_cancel).text = cancelStr
        }

        // Single mode hides cancel, so only OK can close the dialog unless cancelAble allows back
        // or outside taps.
        if (isSingleDialog) {
            requireView().findViewById<TextView>(R.id.tv_cancel).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tv_cancel).visibility = View.VISIBLE
        }

        requireView().findViewById<TextView>(R.id.tv_ok).text = okStr
        requireView().findViewById<TextView>(R.id.tv_content).text = content
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            cancelClick?.invoke()
        }
        requireView().findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            dismiss()
            itemClick?.invoke()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setData()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_double_choice_dialog, container)
    }

    override fun onStart() {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // On a 1080-pixel-wide screen the dialog is 918 pixels wide, and its height wraps the
        // content.
        dialog?.window?.setLayout((ScreenUtils.getScreenWidth() * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        super.onStart()
    }
}
