/*
 * Immutable record for one special slide: numeric id, title, description, icon key.
 */
package com.welrevio.core.model

data class SpecialSlide(
    val id: Int,
    val title: String,
    val description: String,
    val iconKey: String
)
