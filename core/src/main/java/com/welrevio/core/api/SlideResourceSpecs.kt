/*
 * Fixed catalog of slide resource kinds, with lookups mapping a numeric slide id to its spec and
 * matching a background id against a resource list.
 */
package com.welrevio.core.api

object SlideResourceSpecs {
    val PORTADA = SlideResourceSpec(cacheKey = "portada", codigo = "portada", categoria = "portada")
    val ORACION = SlideResourceSpec(cacheKey = "900", codigo = "900", categoria = "oracion")
    val SANTA_CENA = SlideResourceSpec(cacheKey = "901", codigo = "901", categoria = "cena")
    val OFRENDA = SlideResourceSpec(cacheKey = "902", codigo = "902", categoria = "ofrenda")
    val LECTURA_BIBLICA = SlideResourceSpec(cacheKey = "903", codigo = "903", categoria = "lectura")
    val ESTUDIO_BIBLICO = SlideResourceSpec(cacheKey = "904", codigo = "904", categoria = "estudio")

    val ALL = listOf(
        PORTADA,
        ORACION,
        SANTA_CENA,
        OFRENDA,
        LECTURA_BIBLICA,
        ESTUDIO_BIBLICO
    )

    /**
     * Compares codigo as text, so PORTADA is never found; 901 yields SANTA_CENA, unknown ids null.
     */
    fun findBySlideId(id: Int): SlideResourceSpec? = ALL.find { it.codigo == id.toString() }

    fun findRecurso(
        recursos: List<RecursoDiapositivaItem>,
        fondoId: String?
    ): RecursoDiapositivaItem? {
        val clean = fondoId?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // Three case-insensitive passes by id, archivo, then display name; a later pass runs only
        // when no item matched earlier.
        return recursos.find { it.safeId.equals(clean, ignoreCase = true) }
            ?: recursos.find { it.archivo?.trim().equals(clean, ignoreCase = true) }
            ?: recursos.find { it.displayName.equals(clean, ignoreCase = true) }
    }
}
