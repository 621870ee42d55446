/*
 * Defines five fixed special slides with ids 900 to 904, gathers them in ALL, and offers an id
 * range check plus a lookup by id.
 */
package com.welrevio.core.model

object SpecialSlides {
    val ORACION = SpecialSlide(
        id = 900,
        title = "ORACIÓN",
        description = "Oración de invocación o intercesión congregacional",
        iconKey = "oracion"
    )

    val SANTA_CENA = SpecialSlide(
        id = 901,
        title = "SANTA CENA",
        description = "Conmemoración del partimiento del pan y la copa",
        iconKey = "santa_cena"
    )

    val OFRENDA = SpecialSlide(
        id = 902,
        title = "OFRENDA",
        description = "Ofrenda y colecta según cada uno haya prosperado",
        iconKey = "ofrenda"
    )

    val LECTURA_BIBLICA = SpecialSlide(
        id = 903,
        title = "LECTURA BÍBLICA",
        description = "Lectura devocional de las Sagradas Escrituras",
        iconKey = "lectura"
    )

    val ESTUDIO_BIBLICO = SpecialSlide(
        id = 904,
        title = "ESTUDIO BÍBLICO",
        description = "Sermón o enseñanza de la Palabra de Dios",
        iconKey = "estudio"
    )

    val ALL = listOf(ORACION, SANTA_CENA, OFRENDA, LECTURA_BIBLICA, ESTUDIO_BIBLICO)

    /**
     * The range is written out here rather than read from ALL, so a slide added with an id outside
     * 900..904 would not pass this check; for example 905 returns false.
     */
    fun isSpecialSlide(id: Int): Boolean {
        return id in 900..904
    }

    /**
     * Linear search of ALL; findById(903) returns LECTURA_BIBLICA, and an unknown id returns null.
     */
    fun findById(id: Int): SpecialSlide? {
        return ALL.find { it.id == id }
    }
}
