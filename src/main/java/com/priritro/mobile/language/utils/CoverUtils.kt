/*
 * Small conversions for display: loose coercion of any object to Int, two rounding helpers, and
 * text builders that append a struck-through part after a plain one using SpanUtils.
 */
package com.priritro.mobile.language.utils

import android.text.SpannableStringBuilder
import com.blankj.utilcode.util.SpanUtils
import java.text.DecimalFormat

object CoverUtils {
    fun getInt(o: Any?): Int {
        // Null, unsupported types and unparsable strings all give 0. Double and Long are
        // truncated, so 3.9 gives 3, and a Long outside the Int range wraps. A String such as
        // "3.5" fails to parse and also gives 0.
        if (o == null) {
            return 0
        }
        try {
            if (o is Double) {
                return o.toInt()
            }
            if (o is Long) {
                return o.toInt()
            }
            return if (o is String) {
                o.toInt()
            } else 0
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * appendStr stays plain and overStr follows it with a strikethrough span.
     */
    fun setStrikethrough(appendStr: String, overStr: String): SpannableStringBuilder {
        val overLineStr = SpanUtils()
                .append(overStr).setStrikethrough()
                .create()
        return SpannableStringBuilder()
                .append(appendStr)
                .append(overLineStr)
    }

    fun setStrikethrough(appendStr: String, overStr: Int): SpannableStringBuilder {
        val overLineStr = SpanUtils()
                .append(overStr.toString()).setStrikethrough()
                .create()
        return SpannableStringBuilder()
                .append(appendStr)
                .append(overLineStr)
    }

    /**
     * Rounds up toward positive infinity: 2.1 gives 3 and -2.1 gives -2.
     */
    fun ceilInt(value: Double): Int {
        return Math.ceil(value).toInt()
    }

    /**
     * Double类型转int
     */
    fun DoubleFormatInt(value: Double?): Int {
        // The pattern has no decimals, so DecimalFormat rounds half-even: 2.5 gives 2 and 3.5
        // gives 4. A null value makes format throw.
        return Integer.parseInt(DecimalFormat("######0").format(value))
    }


}
