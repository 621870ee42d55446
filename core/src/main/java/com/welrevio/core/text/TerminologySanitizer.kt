/*
 * Replaces whole-word, case-insensitive pastor, pastora and their plurals with the matching
 * anciano or anciana form, keeping each match's casing; null, blank, or results that trim to blank
 * give null.
 */
package com.welrevio.core.text

/**
 * Normaliza terminología: sustituye pastor(es)/pastora(s) por anciano(s)/anciana(s),
 * conservando el uso de mayúsculas de la palabra original.
 */
object TerminologySanitizer {
    private val PASTORES_REGEX = Regex("(?i)\\bpastores\\b")
    private val PASTORAS_REGEX = Regex("(?i)\\bpastoras\\b")
    private val PASTORA_REGEX = Regex("(?i)\\bpastora\\b")
    private val PASTOR_REGEX = Regex("(?i)\\bpastor\\b")

    fun sanitizeEncargado(input: String?): String? {
        if (input.isNullOrBlank()) return null
        val trimmed = input.trim()
        return trimmed
            .replace(PASTORES_REGEX) { adaptCase(it.value, "Anciano", "Ancianos") }
            .replace(PASTORAS_REGEX) { adaptCase(it.value, "Anciana", "Ancianas") }
            .replace(PASTORA_REGEX) { adaptCase(it.value, "Anciana", "Ancianas") }
            .replace(PASTOR_REGEX) { adaptCase(it.value, "Anciano", "Ancianos") }
            .trim()
            .takeIf { it.isNotBlank() }
    }

    private fun adaptCase(matched: String, singular: String, plural: String): String {
        // A trailing s picks the plural, so "Pastoras" gives "Ancianas".
        val isPlural = matched.endsWith("s", ignoreCase = true)
        val target = if (isPlural) plural else singular
        return when {
            // "PASTOR" becomes "ANCIANO", while a mixed "PAstor" falls to the next case and gives
            // "Anciano".
            matched.all { it.isUpperCase() } -> target.uppercase()
            matched.first().isUpperCase() -> target
            else -> target.lowercase()
        }
    }
}
