/*
 * Searches a fixed list of hymns in memory. It runs HimnoSearch.normalize on each title and lyric
 * page once, when the index is built, so a query only has to split itself into tokens. For each
 * entry, search tests a fixed ladder of match kinds and keeps the first one that hits. Results are
 * ordered by rank, from 0 (exact number) to 6 (lyric words found anywhere), and then by hymn id.
 */
package com.welrevio.core.search

import com.welrevio.core.model.Himno

/**
 * Índice en memoria construido una sola vez y precalculado (título/letras normalizados).
 */
class HimnoSearchIndex(himnos: List<Himno>) {

    /**
     * normHojas keeps the same order as himno.hojas, and lyricsMatch relies on that to map a hit
     * back to the original page.
     */
    private val entries: List<Entry> = himnos.map { h ->
            Entry(
                himno = h,
                idText = h.id.toString(),
                normTitle = HimnoSearch.normalize(h.nombre),
                normHojas = h.hojas.map(HimnoSearch::normalize)
            )
        }

    private class Entry(
        val himno: Himno,
        val idText: String,
        val normTitle: String,
        val normHojas: List<String>
    )

    val size: Int get() = entries.size

    fun search(query: String): List<HimnoSearch.Result> {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            return entries.map { HimnoSearch.Result(it.himno, HimnoSearch.MatchKind.ALL) }
        }
        val toks = HimnoSearch.tokens(trimmed)
        // A query that isn't blank but yields no tokens matches nothing, while a blank query
        // returns every hymn.
        if (toks.isEmpty()) return emptyList()
        val phrase = toks.joinToString(" ")
        // For the query "12", id 12 gets rank 0 and id 120 gets rank 1; other entries still go on
        // to the title and lyric checks.
        val isNumeric = trimmed.all { it.isDigit() }

        val results = ArrayList<HimnoSearch.Result>()
        for (e in entries) {
            // Número: exacto tiene prioridad sobre prefijo.
            if (isNumeric && e.idText == trimmed) {
                results.add(HimnoSearch.Result(e.himno, HimnoSearch.MatchKind.NUMBER, rank = 0)); continue
            }
            if (isNumeric && e.idText.startsWith(trimmed)) {
                results.add(HimnoSearch.Result(e.himno, HimnoSearch.MatchKind.NUMBER, rank = 1)); continue
            }
            // Título: frase al inicio → subcadena → todos los términos.
            val t = e.normTitle
            if (t.trimStart().startsWith(phrase)) {
                results.add(HimnoSearch.Result(e.himno, HimnoSearch.MatchKind.TITLE, rank = 2)); continue
            }
            if (t.contains(phrase)) {
                results.add(HimnoSearch.Result(e.himno, HimnoSearch.MatchKind.TITLE, rank = 3)); continue
            }
            // Each token only has to appear inside the title as a substring, in any order.
            if (toks.all { it in t }) {
                results.add(HimnoSearch.Result(e.himno, HimnoSearch.MatchKind.TITLE, rank = 4)); continue
            }
            // Letras: frase exacta (con fragmento) → todas las palabras en la letra completa.
            val lyricHit = lyricsMatch(e, toks, phrase)
            if (lyricHit != null) results.add(lyricHit)
        }

        results.sortWith(compareBy({ it.rank }, { it.himno.id }))
        return results
    }

    private fun lyricsMatch(e: Entry, toks: List<String>, phrase: String): HimnoSearch.Result? {
        // Pages are scanned in order, so the phrase on the earliest page supplies the snippet.
        e.normHojas.forEachIndexed { i, norm ->
            val idx = norm.indexOf(phrase)
            if (idx >= 0) return HimnoSearch.Result(e.himno, HimnoSearch.MatchKind.LYRICS, lineAt(e.himno.hojas[i], idx), rank = 5)
        }
        // Pages are joined with spaces, so a token may also be found across a page boundary.
        val allLyrics = e.normHojas.joinToString(" ")
        if (allLyrics.isNotEmpty() && toks.all { it in allLyrics }) {
            val first = toks.first()
            for (i in e.normHojas.indices) {
                val idx = e.normHojas[i].indexOf(first)
                if (idx >= 0) return HimnoSearch.Result(e.himno, HimnoSearch.MatchKind.LYRICS, lineAt(e.himno.hojas[i], idx), rank = 6)
            }
        }
        return null
    }

    /** Extrae la línea (verso) que contiene el índice, recortada. */
    private fun lineAt(original: String, index: Int): String {
        // For "ab\ncd" with index 4, the search from 3 finds '\n' at 2, so start is 3, end is 5
        // and the line is "cd".
        val start = original.lastIndexOf('\n', (index - 1).coerceAtLeast(0)).let { if (it < 0) 0 else it + 1 }
        val end = original.indexOf('\n', index).let { if (it < 0) original.length else it }
        val line = original.substring(start.coerceAtMost(end), end).trim()
        // Lines longer than 90 characters are cut to 87 and get an ellipsis.
        return if (line.length > 90) line.take(87).trimEnd() + "…" else line
    }
}
