/*
 * Pairs a cache key with a slide code and category name.
 */
package com.welrevio.core.api

data class SlideResourceSpec(
    val cacheKey: String,
    val codigo: String,
    val categoria: String
)
