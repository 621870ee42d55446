package com.welrevio.core.api

import com.welrevio.core.model.Himno
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Lectura del catálogo en el formato en que Gson escribe una `List<Himno>`: la respuesta de
 * `/himnosapi` y el respaldo `himnos_cache.json` comparten forma.
 */
object HimnoJson {
    private val gson = Gson()
    private val listType = object : TypeToken<List<Himno>>() {}.type

    /** Un JSON mal formado lanza excepción; un texto vacío da lista vacía. */
    fun parseList(json: String): List<Himno> = gson.fromJson<List<Himno>>(json, listType).orEmpty()
}
