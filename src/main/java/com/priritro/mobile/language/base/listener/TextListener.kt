/*
 * Callback with one method receiving a non-null text string.
 */
package com.priritro.mobile.language.base.listener

interface TextListener {
    fun onText(text: String)
}
