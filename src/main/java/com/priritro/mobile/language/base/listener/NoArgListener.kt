/*
 * Callback with one argument-free method, onComplete, for signalling completion.
 */
package com.priritro.mobile.language.base.listener

interface NoArgListener {
    fun onComplete()
}
