/*
 * Gson-mapped record of one entry: an instance id, a special flag, an item id, and optional
 * encargado and fondo strings.
 */
package com.welrevio.core.repository

import com.google.gson.annotations.SerializedName

data class CultoEntry(
    @SerializedName("instanceId") val instanceId: Long = 0L,
    @SerializedName("isSpecial") val isSpecial: Boolean = false,
    @SerializedName("id") val id: Int = 0,
    @SerializedName("encargado") val encargado: String? = null,
    @SerializedName("fondo") val fondo: String? = null
)
