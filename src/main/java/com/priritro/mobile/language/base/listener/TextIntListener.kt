/*
 * Callback delivering two strings and an integer code in a single call.
 */
package com.priritro.mobile.language.base.listener

interface TextIntListener {
    fun onTextPair(s: String, t: String, code: Int)
}
