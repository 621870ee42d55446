package com.welrevio.core.search

import com.welrevio.core.model.Himno
import java.text.Normalizer

/** Reglas compartidas de búsqueda: normalización del texto, términos y tipos de resultado. */
object HimnoSearch {
    enum class MatchKind { ALL, NUMBER, TITLE, LYRICS }

    /** [snippet] es el verso donde coincidió la letra; [rank] menor va primero. */
    data class Result(
        val himno: Himno,
        val kind: MatchKind,
        val snippet: String? = null,
        val rank: Int = 0
    )

    /**
     * Minúsculas, sin acentos y con la puntuación como espacio. Cada carácter da exactamente uno,
     * así las posiciones en el texto normalizado sirven en el original.
     */
    fun normalize(text: String): String = buildString(text.length) {
        for (c in text) {
            val base = Normalizer.normalize(c.toString(), Normalizer.Form.NFD)[0].lowercaseChar()
            append(if (base.isLetterOrDigit()) base else ' ')
        }
    }

    /** Términos normalizados de la consulta, sin vacíos. */
    fun tokens(query: String): List<String> = normalize(query).split(' ').filter { it.isNotEmpty() }

    /** True si el índice encuentra [himno] para [query]. */
    fun matches(himno: Himno, query: String): Boolean = HimnoSearchIndex(listOf(himno)).search(query).isNotEmpty()
}
