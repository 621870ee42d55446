/*
 * Models one entry of a liturgy as one of two fixed kinds: a hymn wrapping a Himno, or a special
 * slide wrapping a SpecialSlide. Both kinds expose the same id, title, subtitle, encargado and
 * isSpecial, so code can handle either through the base type. instanceId belongs to the entry
 * itself, while id comes from the wrapped content.
 */
package com.welrevio.core.model

/** Item compuesto de una liturgia: puede ser himno o slide especial. */
sealed class LiturgiaItem {
    /** Identificador de la instancia dentro de la liturgia. */
    abstract val instanceId: Long
    /**
     * Two entries that wrap the same hymn or slide share this value, so it cannot tell entries
     * apart.
     */
    abstract val id: Int
    abstract val title: String
    abstract val subtitle: String
    abstract val encargado: String?
    abstract val isSpecial: Boolean
    /**
     * Both kinds return a copy and leave the original unchanged. The name is trimmed, and blank or
     * null input is stored as null, e.g. "  x " becomes "x" and "   " becomes null.
     */
    abstract fun withEncargado(nuevoEncargado: String?): LiturgiaItem

    data class HimnoItem(
        override val instanceId: Long,
        val himno: Himno,
        override val encargado: String? = null
    ) : LiturgiaItem() {
        override val id: Int get() = himno.id
        /**
         * Gives the same text as Himno.tituloCompleto, e.g. id 12 with nombre "Gloria" gives "12.
         * Gloria".
         */
        override val title: String get() = "${himno.id}. ${himno.nombre}"
        override val subtitle: String get() = "Himno Congregacional"
        override val isSpecial: Boolean get() = false
        override fun withEncargado(nuevoEncargado: String?): LiturgiaItem =
            copy(encargado = nuevoEncargado?.trim()?.ifBlank { null })
    }

    /**
     * fondo belongs only to this kind, and the copy made by withEncargado keeps it.
     */
    data class SpecialSlideItem(
        override val instanceId: Long,
        val specialSlide: SpecialSlide,
        override val encargado: String? = null,
        /** Fondo opcional. */
        val fondo: String? = null
    ) : LiturgiaItem() {
        override val id: Int get() = specialSlide.id
        override val title: String get() = specialSlide.title
        override val subtitle: String get() = specialSlide.description
        override val isSpecial: Boolean get() = true
        override fun withEncargado(nuevoEncargado: String?): LiturgiaItem =
            copy(encargado = nuevoEncargado?.trim()?.ifBlank { null })
    }
}
