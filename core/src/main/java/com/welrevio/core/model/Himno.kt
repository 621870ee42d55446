package com.welrevio.core.model

import com.welrevio.core.search.HimnoSearch

/**
 * Modelo que representa un himno completo con todas sus hojas (1-5).
 */
data class Himno(
    val id: Int,
    val nombre: String,           // Nombre del himno
    val hoja1: String? = null,    // Contenido de la hoja 1
    val hoja2: String? = null,    // Contenido de la hoja 2
    val hoja3: String? = null,    // Contenido de la hoja 3
    val hoja4: String? = null,    // Contenido de la hoja 4
    val hoja5: String? = null,    // Contenido de la hoja 5
    val esFavorito: Boolean = false,

    /** Slug opcional del himno. */
    val slug: String? = null,

    /** URL de audio opcional. */
    val audioUrl: String? = null,
) {
    /**
     * Null and blank sheets are dropped, so a list index is not a sheet number. With only hoja1
     * and hoja3 set, the list has two entries.
     */
    val hojas: List<String>
        get() = listOfNotNull(hoja1, hoja2, hoja3, hoja4, hoja5).filter { it.isNotBlank() }

    /**
     * For id 12 and nombre "Santo" this gives "12. Santo".
     */
    val tituloCompleto: String get() = "$id. $nombre"

    /**
     * Verifica si el himno coincide con la búsqueda.
     * Una consulta vacía coincide siempre.
     */
    fun matchesQuery(query: String): Boolean = query.isBlank() || HimnoSearch.matches(this, query)
}
