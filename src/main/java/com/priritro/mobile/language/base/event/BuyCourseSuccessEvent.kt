/*
 * Holds an integer type and a course id that may be null.
 */
package com.priritro.mobile.language.base.event

data class BuyCourseSuccessEvent(var type: Int, var courseId: String?)
