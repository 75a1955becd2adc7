/*
 * Callback with one method taking an integer code; implementers use object expressions.
 */
package com.priritro.mobile.language.base.listener

interface IntListener {
    fun onCode(code: Int)
}
