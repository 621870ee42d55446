package com.welrevio.core.api

import com.google.gson.JsonParseException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException

/** Mensajes en español para mostrar al usuario cuando falla una consulta al servidor. */
object ApiErrors {
    fun friendlyMessage(error: Throwable): String = when (error) {
        is HttpStatusException -> "El servidor de himnos respondió con un error (HTTP ${error.code})."
        is InvalidCatalogException, is JsonParseException -> "El catálogo recibido del servidor no es válido."
        // InterruptedIOException cubre los tiempos de espera de OkHttp.
        is UnknownHostException, is ConnectException, is InterruptedIOException ->
            "Sin conexión con el servidor de himnos. Se muestra el catálogo guardado."
        else -> "No se pudo actualizar el catálogo de himnos."
    }
}
