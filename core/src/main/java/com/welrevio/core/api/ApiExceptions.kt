package com.welrevio.core.api

import java.io.IOException

/** El servidor respondió con un código HTTP fuera de 2xx. */
class HttpStatusException(val code: Int) : IOException("HTTP $code")

/** El catálogo (de himnos o de recursos) no se pudo leer o llegó vacío. */
class InvalidCatalogException(message: String) : IOException(message)

/** La respuesta de la presentación no es un archivo `.pptx`. */
class InvalidPresentationException(message: String) : IOException(message)
