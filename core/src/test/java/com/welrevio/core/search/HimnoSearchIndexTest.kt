/*
 * Checks how HimnoSearchIndex ranks and matches the fake catalog plus hymn 120, so one number
 * query can hit both an exact id and a prefix.
 */
package com.welrevio.core.search

import com.welrevio.core.FakeHimnario
import com.welrevio.core.api.HimnoJson
import com.welrevio.core.model.Himno
import com.welrevio.core.search.HimnoSearch.MatchKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HimnoSearchIndexTest {
    private val himnos = HimnoJson.parseList(FakeHimnario.HIMNOS_JSON) + Himno(120, "Gloria", hoja1 = "Coro\n¡Él vive hoy!")
    private val index = HimnoSearchIndex(himnos)

    @Test
    fun `el numero exacto va antes que el prefijo`() {
        // Surrounding spaces are ignored, and 12 ranks before 120 even though both are number
        // matches.
        val hits = index.search(" 12 ")
        assertEquals(listOf(12, 120), hits.map { it.himno.id })
        assertEquals(listOf(MatchKind.NUMBER, MatchKind.NUMBER), hits.map { it.kind })
    }

    @Test
    fun `titulo y letra sin importar mayusculas ni acentos`() {
        val titulo = index.search("CUAN grande").single()
        assertEquals(3 to MatchKind.TITLE, titulo.himno.id to titulo.kind)

        // Case and accents are ignored, and the snippet is the original lyric line that matched.
        // Terms can match across both sheets; for castillo escudo the snippet is the line holding
        // castillo.
        val letra = index.search("senor OMNIPOTENTE").single()
        assertEquals(MatchKind.LYRICS, letra.kind)
        assertEquals("Señor omnipotente", letra.snippet)
        assertEquals("¡Él vive hoy!", index.search("el vive").single().snippet)
        assertEquals("Castillo fuerte es nuestro Dios", index.search("castillo escudo").single().snippet)

        // A blank query returns every hymn in input order with kind ALL, while a query of only
        // punctuation returns nothing.
        assertEquals(himnos.map { it.id }, index.search("  ").map { it.himno.id })
        assertTrue(index.search("  ").all { it.kind == MatchKind.ALL })
        assertTrue(index.search("¡¿?!").isEmpty())
    }

    @Test
    fun `Himno matchesQuery sigue al indice`() {
        // matchesQuery is expected to agree with the index: an empty query matches, and so do
        // words from the lyrics and the hymn's id.
        val himno = himnos.first { it.id == 3 }
        assertTrue(himno.matchesQuery(""))
        assertTrue(himno.matchesQuery("CONTEMPLAR"))
        assertTrue(himno.matchesQuery("3"))
        assertFalse(himno.matchesQuery("castillo"))
    }
}
