/*
 * Holds the options for building a presentation, such as layout, text styling, profile, format and
 * optional per-key details and backgrounds, as one Gson-mapped payload in which the two maps use
 * snake_case JSON keys.
 */
package com.welrevio.core.api

import com.google.gson.annotations.SerializedName

/**
 * Only datos lacks a default, so a Kotlin caller can pass just datos and name the options it
 * changes; null fields are left out by a default Gson serializer.
 */
data class PresentacionRequest(
    val datos: List<Int>,
    val aspectRatio: String = "16:9",
    val selectedBackground: String? = null,
    val numerarPaginas: Boolean = false,
    // --- OPCIONES DE DISEÑO ---
    val bold: Boolean = true,
    val italics: Boolean = false,
    val underline: Boolean = false,
    val uppercase: Boolean = false,
    val uppercaseTitle: Boolean = false,
    val titleCase: Boolean = false,
    val fontColor: String = "00",
    val textShadow: Boolean = false,
    val fontName: String = "Liberation Sans",
    val fontSizeOverride: Int? = null,
    val verticalAlign: String? = null,

    val perfil: String = "estandar",
    val formato: String = "pptx",

    @SerializedName("detalles_especiales")
    val detallesEspeciales: Map<String, String>? = null,

    @SerializedName("fondos_especiales")
    val fondosEspeciales: Map<String, String>? = null,

    @SerializedName("selectedPortada")
    val selectedPortada: String? = null,

    @SerializedName("usuario")
    val usuario: String? = "Invitado"
)
