/*
 * Shows a download notice with content text, a progress bar and one OK button that dismisses the
 * dialog and then runs itemClick. setData fills the views in onActivityCreated after the layout is
 * inflated, and onStart sets the width to 85% of the screen. setContentStr and setProgress update
 * the shown views and call requireView, so they throw IllegalStateException when the fragment has
 * no view.
 */
package com.priritro.mobile.language.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.blankj.utilcode.util.ScreenUtils
import com.priritro.mobile.language.R

class DownloadDialogFragment(var itemClick: (() -> Unit)? = null, var content: String, var okStr: String) : DialogFragment() {
    /**
     * The JvmName keeps the generated setter from clashing with the explicit setCancelAble
     * function.
     */
    @set:JvmName("cancelAbleValue") var cancelAble = true

    fun setCancelAble(able: Boolean) { cancelAble = able }

    @SuppressLint("WrongConstant")
    private fun setData() {
        // Applies the flag only when setData runs, so later changes to cancelAble do not reach
        // isCancelable.
        isCancelable = cancelAble
        requireView().findViewById<TextView>(R.id.tv_ok).text = okStr
        requireView().findViewById<TextView>(R.id.tv_content).text = content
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
        return inflater.inflate(R.layout.fragment_download_info, container)
    }

    override fun onStart() {
        dialog?.window?.setLayout((ScreenUtils.getScreenWidth() * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        super.onStart()
    }

    fun setContentStr(str: String) {
        requireView().findViewById<TextView>(R.id.tv_content)?.text = str
    }

    fun setProgress(max: Long, progress: Long) {
        // Both Long values are truncated with toInt; max is set first so the progress is checked
        // against the new maximum.
        requireView().findViewById<ProgressBar>(R.id.pb_loading)?.max = max.toInt()
        requireView().findViewById<ProgressBar>(R.id.pb_loading)?.progress = progress.toInt()
    }
}
