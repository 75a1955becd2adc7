/*
 * Callback delivering a string value together with an integer code.
 */
package com.priritro.mobile.language.base.listener

interface StringIntListener {
    fun onStringValue(value: String, code: Int)
}
