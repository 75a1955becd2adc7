/*
 * Holds a course type and id with optional main and sub titles.
 */
package com.priritro.mobile.language.course.model

data class Course(
    var type: Int,
    var id: Int,
    var mainTitle: String? = null,
    var subTitle: String? = null
)
