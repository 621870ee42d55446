package com.welrevio.core.api

import com.google.gson.annotations.SerializedName

data class RecursoDiapositivaItem(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("nombre")
    val nombre: String? = null,
    @SerializedName("archivo")
    val archivo: String? = null,
    @SerializedName("path")
    val path: String? = null,
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("url_original")
    val urlOriginal: String? = null,
    @SerializedName("thumbnail_url")
    val thumbnailUrl: String? = null,
    @SerializedName("url_miniatura")
    val urlMiniatura: String? = null,
    @SerializedName("is_custom")
    val isCustom: Boolean = false,
    @SerializedName("category")
    val category: String? = null
) {
    val safeId: String
        get() = id.orBlank()

    val displayName: String
        get() {
            // Order is nombre, then archivo, then id; yields "" when all are blank.
            val value = nombre.orBlank()
            return value.ifBlank {
                val file = archivo.orBlank()
                file.ifBlank { safeId }
            }
        }

    /**
     * First non-blank of these, in this order, untrimmed; null if none.
     */
    val effectiveThumbnail: String?
        get() = thumbnailUrl?.takeIf { it.isNotBlank() }
            ?: urlMiniatura?.takeIf { it.isNotBlank() }
            ?: urlOriginal?.takeIf { it.isNotBlank() }

    /**
     * Trims and turns null into "", so whitespace-only values read as empty.
     */
    private fun String?.orBlank(): String = this?.trim().orEmpty().ifBlank { "" }
}
