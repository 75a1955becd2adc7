/*
 * Holds a country id with an optional name and optional ic value.
 */
package com.priritro.mobile.language.course.model

data class Country(
    var id: Int,
    var name: String? = null,
    var ic: Int? = null
)
