package com.welrevio.core.storage

import com.google.gson.annotations.SerializedName

/**
 * Registro persistido de una imagen en caché: el nombre del archivo local y la
 * URL versionada de la que se obtuvo.
 */
internal data class CachedImageRecord(
    @SerializedName("fileName") val fileName: String = "",
    @SerializedName("versionedUrl") val versionedUrl: String = "",
)
