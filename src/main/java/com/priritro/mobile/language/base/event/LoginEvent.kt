/*
 * Holds a single mutable integer event type; the trailing comma is legal Kotlin.
 */
package com.priritro.mobile.language.base.event

data class LoginEvent(
    var eventType: Int,
)
