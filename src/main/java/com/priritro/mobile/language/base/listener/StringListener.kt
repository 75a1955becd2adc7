/*
 * Callback with one method taking a non-null string; Kotlin callers cannot pass null.
 */
package com.priritro.mobile.language.base.listener

interface StringListener {
    fun onString(value: String)
}
