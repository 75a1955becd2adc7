/*
 * Builds a bottom comment dialog: Builder inflates the layout, finds the text field, the add-photo
 * image and the send view, and wires their listeners. Those view references are set only in
 * Create, so clearText, getText, requestFocus and closeInputMethod must be called after it or they
 * throw on the not-null assertions. The caller's click listener goes to the send view, and typing
 * text enables that view. The hint and image path can be set before or after Create; each is
 * applied to the views only once they exist.
 */
package com.priritro.mobile.language.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.priritro.mobile.language.R
import com.priritro.mobile.language.utils.ImageLoaderUtil
import java.io.File

@SuppressLint("WrongConstant")
class CommentShowDialog : Dialog {
    class Builder  constructor(private val context: Context) : View.OnClickListener {

        /**
         * Null until Create inflates the layout; each Create replaces it with the newest dialog's
         * field.
         */
        private var et: EditText? = null
        private var iv_add_photo: ImageView? = null
        private var tvSend: TextView? = null
        /**
         * Set by setImagePath and cleared by a long press on the photo, so it holds the image the
         * user still has attached.
         */
        internal var path: String? = null
        private var hintText: String? = null
        /**
         * Read when Create wires the send view, and again when typing first enables it.
         */
        private var onClickListener: View.OnClickListener? = null
        private var layout = R.layout.dialog_comment
        private fun closeInputMethod() {
            // Uses the text field's window token, so it needs Create to have run.
            val imm = context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (imm.isActive) {
                imm.hideSoftInputFromWindow(
                    et!!.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }
        }

        fun setContentView(layout: Int): Builder {
            this.layout = layout
            return this
        }

        private fun setListener() {
            et!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence, start: Int, count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence, start: Int, before: Int,
                    count: Int
                ) {
                    // Acts only while send is disabled, so it enables the view once; clearing the
                    // text later does not disable it again here.
                    if (s.isNotEmpty() && !tvSend!!.isEnabled) {
                        tvSend!!.isEnabled = s.isNotEmpty()
                        tvSend!!.setOnClickListener(onClickListener)
                    }
                }

                override fun afterTextChanged(s: Editable) {}
            })
            // Attached whatever the send view's starting enabled state is.
            tvSend!!.setOnClickListener(onClickListener)
            iv_add_photo?.setOnClickListener {}
            // Returning true consumes the long press, so no click follows it.
            iv_add_photo?.setOnLongClickListener {
                path = null
                iv_add_photo?.setImageResource(R.mipmap.ic_add_photo)
                true
            }
        }

        fun setOnClickListener(onClickListener: View.OnClickListener): Builder {
            this.onClickListener = onClickListener
            return this
        }

        /**
         * Each call inflates fresh views and re-points the builder's fields at them.
         */
        fun Create(): CommentShowDialog {
            val dialog = CommentShowDialog(context, R.style.CommentDialog)
            dialog.setCanceledOnTouchOutside(true)
            val contentView = View.inflate(context, layout, null)
            et = contentView.findViewById(R.id.et)
            iv_add_photo = contentView.findViewById(R.id.iv_add_photo)
            tvSend = contentView.findViewById(R.id.tv_send)
            // A hint set before Create is applied here; setReplyHintText applies later ones
            // directly.
            if (hintText != null && hintText != "") {
                et!!.hint = hintText
            }
            setListener()
            val lp = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dialog.addContentView(contentView, lp)
            return dialog
        }

        fun clearText() {
            et!!.setText("")
        }

        fun getText(): String {
            return et!!.text.toString()
        }

        override fun onClick(v: View) {
            // Only TextView and its subclasses, such as Button, have their text copied into the
            // field; other views are ignored.
            if (v is TextView) {
                val text = v.text.toString()
                et!!.setText(text)
            }
        }

        fun openInputMethod() {
            val imm = context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown,
            // so calling it twice restores the first state.
            imm.toggleSoftInput(
                0,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }

        fun requestFocus() {
            et!!.requestFocus()
        }

        fun setReplyHintText(hintText: String?) {
            this.hintText = hintText
            // A null or empty hint leaves the current hint unchanged.
            if (et != null && this.hintText != null && this.hintText != "") {
                et!!.hint = this.hintText
            }
        }

        fun setImagePath(path: String) {
            // An empty path leaves the previous path; a non-empty one is stored even when the view
            // is missing or the file does not exist, and only then is loading skipped.
            if (!TextUtils.isEmpty(path)) {
                this.path = path
                if (iv_add_photo != null) {
                    val file = File(path)
                    if (file.exists()) {
                        ImageLoaderUtil.loadImgFromFile(context,file,iv_add_photo!!)
                    }
                }
            }
        }

    }

    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)
}
