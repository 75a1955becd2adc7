/*
 * Shows toasts on the application context from any thread. Each public overload resolves its text
 * and duration, then calls show, which drops null or empty text and shows the toast on the main
 * thread, posting it there when needed.
 */
package com.priritro.mobile.language.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import com.priritro.mobile.language.base.MyApplication

/**
 * Toast工具类，在应用上下文上显示提示，可在任意线程调用
 */
class ToastUtil {
    companion object {
        /**
         * Bound to the main looper, so posted toasts are made and shown on the UI thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        @JvmStatic
        fun showShort(text: CharSequence?) {
            show(text, Toast.LENGTH_SHORT)
        }

        @JvmStatic
        fun showShort(@StringRes resId: Int) {
            show(MyApplication.context.getString(resId), Toast.LENGTH_SHORT)
        }

        @JvmStatic
        fun showLong(text: CharSequence?) {
            show(text, Toast.LENGTH_LONG)
        }

        @JvmStatic
        fun showLong(@StringRes resId: Int) {
            show(MyApplication.context.getString(resId), Toast.LENGTH_LONG)
        }

        private fun show(text: CharSequence?, duration: Int) {
            if (text.isNullOrEmpty()) return
            // Any other thread goes through the handler, including one with no looper, where
            // myLooper is null.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(MyApplication.context, text, duration).show()
            } else {
                mainHandler.post { Toast.makeText(MyApplication.context, text, duration).show() }
            }
        }
    }
}
