/*
 * Checks API-layer rules without any network: which resource items parseRecursos keeps, and how
 * SlideResourceSpecs finds a spec by slide id and a resource by a text key.
 */
package com.welrevio.core.api

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ApiRulesTest {
    @Test
    fun `parseRecursos descarta items sin id o sin archivo`() {
        val body = """{"success": true, "recursos": [
            {"id": "a", "archivo": "a.png"}, {"id": " ", "archivo": "b.png"},
            {"id": "c", "archivo": " "}, {"id": "d", "url": "http://x/d.png"}, {"nombre": "e"}]}"""
        // Only a and d survive, because a blank id or a blank archivo drops an item, while d is
        // kept with just a url. An empty body gives an empty list, and malformed JSON throws.
        assertEquals(listOf("a", "d"), HimnosApiClient().parseRecursos(body).map { it.id })
        assertEquals(emptyList<RecursoDiapositivaItem>(), HimnosApiClient().parseRecursos(""))
        assertThrows(InvalidCatalogException::class.java) { HimnosApiClient().parseRecursos("{roto") }
    }

    @Test
    fun `specs por id de diapositiva y recurso por id, archivo o nombre`() {
        assertEquals(SlideResourceSpecs.LECTURA_BIBLICA, SlideResourceSpecs.findBySlideId(903))
        assertNull(SlideResourceSpecs.findBySlideId(1))

        val porNombre = RecursoDiapositivaItem(id = "1", nombre = "Cielo", archivo = "uno.png")
        val porArchivo = RecursoDiapositivaItem(id = "2", nombre = "Mar", archivo = "cielo")
        val porId = RecursoDiapositivaItem(id = "CIELO", archivo = "tres.png")
        val recursos = listOf(porNombre, porArchivo, porId)
        // Lookup trims the key and ignores case. A match on id wins over one on archivo, which
        // wins over one on nombre, and a blank key finds nothing.
        assertEquals(porId, SlideResourceSpecs.findRecurso(recursos, " cielo "))
        assertEquals(porArchivo, SlideResourceSpecs.findRecurso(recursos - porId, "Cielo"))
        assertEquals(porNombre, SlideResourceSpecs.findRecurso(listOf(porNombre), "CIELO"))
        assertNull(SlideResourceSpecs.findRecurso(recursos, " "))
    }
}
