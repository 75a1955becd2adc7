/*
 * Shows a dialog asking the user to accept the user agreement and privacy policy, and reports the
 * choice back to the hosting context. Arguments from getInstance are read in onCreate, the views
 * are found in onCreateView, and setData fills them and wires the buttons once the activity
 * exists. onStart sizes the window before the dialog becomes visible. The host receives results
 * only if it implements the listener interfaces cast in onAttach; those references are cleared
 * again on detach and destroy.
 */
package com.priritro.mobile.language.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SpanUtils
import com.priritro.mobile.language.R
import com.priritro.mobile.language.base.listener.IntListener
import com.priritro.mobile.language.base.listener.StringListener
import com.priritro.mobile.language.utils.GeneralUtils

class UserAgreementTipsDialog : DialogFragment() {
    private var ll_parent: View? = null
    private var title: String? = null
    private var content: String? = null
    private var tv_title: TextView? = null
    private var tv_content: TextView? = null
    private var tv_ok: TextView? = null
    private var tv_cancel: TextView? = null
    private var itemClickListener: IntListener? = null
    private var clickListener: StringListener? = null
    /**
     * Read from the arguments in onCreate and applied in setData; true unless the caller passes
     * false.
     */
    private var cancelAble = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The title bar is removed before inflation so the layout's own title view is the only
        // heading.
        if (dialog != null) {
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        val root = inflater.inflate(R.layout.dialog_user_agreement_tips, container)
        initView(root)
        return root
    }

    private fun initView(root: View) {
        tv_title = root.findViewById(R.id.tv_title)
        tv_content = root.findViewById(R.id.tv_content)
        tv_ok = root.findViewById(R.id.tv_ok)
        tv_cancel = root.findViewById(R.id.tv_cancel)
        ll_parent = root.findViewById(R.id.ll_parent)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val dialog = dialog
        if (dialog != null) {
            // Any show handler set on the Dialog before this point is dropped; cancel and dismiss
            // go to this fragment, so it leaves the manager when the dialog closes.
            dialog.setOnShowListener(null)
            dialog.setOnCancelListener(this)
            dialog.setOnDismissListener(this)
        }
        setData()
    }

    override fun onStart() {
        // The window is changed before super.onStart, which shows the dialog, so it never appears
        // at its default size.
        if (dialog != null && dialog?.window != null) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog takes 80% of the app screen width; on a 1080 px wide screen that is (1080
            // * 0.8f).toInt() = 864 px, while the height wraps the content.
            val width = (ScreenUtils.getAppScreenWidth() * 0.8f).toInt()
            dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        super.onStart()
    }

    private fun setData() {
        setCancelable(cancelAble)

        // let also runs when title is null; TextUtils.isEmpty treats null and "" alike, so either
        // case hides the title view.
        title.let {
            if (!TextUtils.isEmpty(it)) {
                tv_title?.text = it
                tv_title?.visibility = View.VISIBLE
            } else {
                tv_title?.visibility = View.GONE
            }
        }

        content.let {
            if (!TextUtils.isEmpty(it)) {
                tv_content?.text = it
                tv_content?.visibility = View.VISIBLE
            } else {
                val appName = GeneralUtils.getString(R.string.app_name)
                val privacyPolicy1 = "《用户使用协议》"
                val privacyPolicy2 = "《隐私政策》"
                // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan
                // objects, and the links would not respond.
                tv_content?.movementMethod = LinkMovementMethod.getInstance()
                SpanUtils.with(tv_content).append("欢迎来到$appName，${appName}重视您的个人隐私，我们依据最新的监管要求更新了")
                        .append(privacyPolicy1).setForegroundColor(GeneralUtils.getColors(R.color.text_state_color)).setClickSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                GeneralUtils.gotoUserProtocolActivity(context, widget)
                            }

                            // Each span repeats the link color in updateDrawState and turns off
                            // the underline, so the span's own default link style does not
                            // override the color set just above.
                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = GeneralUtils.getColors(R.color.text_state_color)
                                ds.isUnderlineText = false
                            }
                        }).append("和").append(privacyPolicy2).setForegroundColor(GeneralUtils.getColors(R.color.text_state_color)).setClickSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                GeneralUtils.gotoPrivacyProtocolActivity(context, widget)
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = GeneralUtils.getColors(R.color.text_state_color)
                                ds.isUnderlineText = false
                            }
                        }).append("，").append(GeneralUtils.getString(R.string.充分保护个人隐私))
                        .append("\n我们非常重视您的个人信息保护。详细情况请点击$appName").append(privacyPolicy1).setForegroundColor(GeneralUtils.getColors(R.color.text_state_color)).setClickSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                GeneralUtils.gotoUserProtocolActivity(context, widget)
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = GeneralUtils.getColors(R.color.text_state_color)
                                ds.isUnderlineText = false
                            }
                        }).append("和").append(privacyPolicy2).setForegroundColor(GeneralUtils.getColors(R.color.text_state_color)).setClickSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                GeneralUtils.gotoPrivacyProtocolActivity(context, widget)
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = GeneralUtils.getColors(R.color.text_state_color)
                                ds.isUnderlineText = false
                            }
                        }).append("查看").create()
            }
        }

        tv_ok?.setOnClickListener {
            // Only the confirm path writes this flag to the default SPUtils store; cancel leaves
            // it unchanged.
            SPUtils.getInstance().put("userAgreementIsShow", true)
            dismiss()
            // The dialog is dismissed before the host is told, and the host receives code 0 for
            // acceptance.
            if (itemClickListener != null) {
                itemClickListener!!.onCode(0)
            }
        }

        //确保按钮不为空时使用
        tv_cancel?.setOnClickListener {
            dismiss()
            if (clickListener != null) {
                // Cancel is reported through the string listener with an empty string, not through
                // the int listener.
                clickListener!!.onString("")
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The casts run in order. If the context is not a StringListener, both fields stay null.
        // If it is a StringListener but not an IntListener, only clickListener is set, so confirm
        // clicks notify nobody.
        try {
            clickListener = context as StringListener
            itemClickListener = context as IntListener
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDetach() {
        super.onDetach()
        clickListener = null
        itemClickListener = null
    }

    /**
     * A missing "title" or "content" key reads as "", which setData treats as empty: the title is
     * hidden and the default notice is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            cancelAble = requireArguments().getBoolean("cancelAble", true)
            title = requireArguments().getString("title", "")
            content = requireArguments().getString("content", "")
        }
    }

    /**
     * Only the String form is kept. If this runs before the view exists, setData later shows plain
     * text, and any spans in the argument are lost.
     */
    fun setContent(content: CharSequence) {
        this.content = content.toString()
        tv_content?.text = content
    }

    /**
     * Affects only an already created view; before onCreateView tv_content is null and the call
     * does nothing.
     */
    fun setContentTextSize(size: Float) {
        tv_content?.textSize = size
    }

    fun setTitle(title: String?) {
        this.title = title
        // Before the view exists, only the field is updated, and setData applies it later.
        if (tv_title != null) {
            if (TextUtils.isEmpty(title)) {
                tv_title?.visibility = View.GONE
            } else {
                tv_title?.text = title
                tv_title?.visibility = View.VISIBLE
            }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val clazz: Class<*> = Class.forName("androidx.fragment.app.DialogFragment")
            val constructor = clazz.getConstructor()
            val newInstance = constructor.newInstance()
            val mDismissed = clazz.getDeclaredField("mDismissed")
            mDismissed.isAccessible = true
            mDismissed[newInstance] = false
            val mShownByMe = clazz.getDeclaredField("mShownByMe")
            mShownByMe.isAccessible = true
            mShownByMe[newInstance] = false
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The fragment is added to the manager under the given tag in one transaction; the dialog
        // itself is created and shown as part of that fragment's lifecycle.
        val ft: FragmentTransaction = manager.beginTransaction()
        ft.add(this, tag)
        ft.commit()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Clearing the cancel handler and both listener references stops the view and host from
        // being held after the fragment is destroyed.
        tv_cancel?.setOnClickListener(null)
        clickListener = null
        itemClickListener = null
    }

    companion object {
        /**
         * The varargs map by position: index 0 is the title and index 1 is the content, and any
         * further strings are ignored. For example, getInstance(false, "T") gives a non-cancelable
         * dialog titled "T" with the default notice text.
         */
        fun getInstance(cancelAble: Boolean, vararg str: String): UserAgreementTipsDialog {
            val fragment = UserAgreementTipsDialog()
            val bundle = Bundle()
            bundle.putBoolean("cancelAble", cancelAble)
            for (index in str.indices) {
                when (index) {
                    0 -> {
                        bundle.putString("title", str[0])
                    }
                    1 -> {
                        bundle.putString("content", str[1])
                    }
                }
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
