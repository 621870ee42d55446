/*
 * Holds a Gson-parsed reply listing slide resources: a success flag, category labels, a count and
 * the items.
 */
package com.welrevio.core.api

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Kotlin adds a no-argument constructor and Gson leaves missing JSON
 * fields at these values.
 */
data class RecursosDiapositivasResponse(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("codigo")
    val codigo: Any? = null,
    @SerializedName("categoria")
    val categoria: String? = null,
    @SerializedName("etiqueta")
    val etiqueta: String? = null,
    @SerializedName("total")
    val total: Int = 0,
    @SerializedName("recursos")
    val recursos: List<RecursoDiapositivaItem> = emptyList()
)
