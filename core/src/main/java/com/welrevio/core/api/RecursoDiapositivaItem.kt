/*
 * Holds one slide background resource as Gson reads it from JSON, and derives a non-null id and
 * name plus thumbnail and full-size URLs by falling back through the optional fields in a fixed
 * order.
 */
package com.welrevio.core.api

import com.google.gson.annotations.SerializedName

data class RecursoDiapositivaItem(
    @SerializedName("id") val id: String? = null,
    @SerializedName("nombre") val nombre: String? = null,
    @SerializedName("archivo") val archivo: String? = null,
    @SerializedName("path") val path: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("url_original") val urlOriginal: String? = null,
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerializedName("url_miniatura") val urlMiniatura: String? = null,
    @SerializedName("is_custom") val isCustom: Boolean = false,
    @SerializedName("category") val category: String? = null
) {
    val safeId: String
        get() = id.orBlank()

    val displayName: String
        get() = nombre.orBlank().ifBlank { archivo.orBlank().ifBlank { safeId } }

    val effectiveThumbnail: String?
        get() = thumbnailUrl?.takeIf { it.isNotBlank() }
            ?: urlMiniatura?.takeIf { it.isNotBlank() }
            ?: urlOriginal?.takeIf { it.isNotBlank() }

    /**
     * URLs are not trimmed, and the result is null only when all four URL fields are null or
     * blank.
     */
    val effectiveFullUrl: String?
        get() = urlOriginal?.takeIf { it.isNotBlank() }
            ?: url?.takeIf { it.isNotBlank() }
            ?: effectiveThumbnail

    private fun String?.orBlank(): String = this?.trim()?.takeIf { it.isNotBlank() } ?: ""
}
