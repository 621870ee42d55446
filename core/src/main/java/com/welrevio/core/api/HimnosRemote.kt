package com.welrevio.core.api

import com.welrevio.core.model.Himno
import java.io.File

/**
 * Servidor de himnos visto por [com.welrevio.core.repository.HimnosRepository]. Cada llamada
 * devuelve un [Result]: una falla de red o de formato llega como fallo, nunca como excepción.
 */
interface HimnosRemote {
    /** Catálogo completo de himnos. */
    suspend fun fetchHimnos(): Result<List<Himno>>

    /** Pide al servidor el `.pptx` de [requestPayload] y lo guarda en [targetFile]. */
    suspend fun generarPresentacionPptx(requestPayload: PresentacionRequest, targetFile: File): Result<File>

    /** Recursos de fondo para un código o, si falta, una categoría. */
    suspend fun fetchRecursosDiapositivas(codigo: String?, categoria: String?): Result<List<RecursoDiapositivaItem>>

    /** Bytes crudos de [url]. */
    suspend fun descargarBytes(url: String): Result<ByteArray>
}
