/*
 * Mutable data class holding one course id string; equality compares that id.
 */
package com.priritro.mobile.language.base.event

data class BuyCourseEvent(var courseId: String)
