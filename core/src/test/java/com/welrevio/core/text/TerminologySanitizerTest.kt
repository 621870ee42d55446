/*
 * Pins down sanitizeEncargado: pastor words become anciano words with matching number, gender and
 * case, input is trimmed, words that merely contain the stem are kept, and blank input gives null.
 */
package com.welrevio.core.text

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TerminologySanitizerTest {
    @Test
    fun `pastor se vuelve anciano con su numero, genero y mayusculas`() {
        assertEquals("Ancianos y ancianas", TerminologySanitizer.sanitizeEncargado(" Pastores y pastoras "))
        assertEquals("ANCIANO Luis, anciana Eva", TerminologySanitizer.sanitizeEncargado("PASTOR Luis, pastora Eva"))
        assertEquals("Ministerio pastoral", TerminologySanitizer.sanitizeEncargado("Ministerio pastoral"))
        assertNull(TerminologySanitizer.sanitizeEncargado("   "))
    }
}
