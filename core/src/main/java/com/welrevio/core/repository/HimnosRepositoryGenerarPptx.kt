package com.welrevio.core.repository

import com.welrevio.core.api.HimnosRemote
import com.welrevio.core.api.PresentacionRequest
import com.welrevio.core.log.AppLog
import com.welrevio.core.model.LiturgiaItem
import com.welrevio.core.text.TerminologySanitizer
import com.google.gson.Gson
import kotlinx.coroutines.sync.Mutex
import java.io.File

/**
 * Repositorio de himnos: genera presentaciones a través de [remote] y
 * persiste su estado local en archivos JSON.
 */
class HimnosRepository(
    private val remote: HimnosRemote,
    internal val gson: Gson,
) {

    /**
     * Each file has its own mutex, so a favoritos write never waits on a culto write.
     */
    internal val favoritosFileMutex = Mutex()

    internal val cultoFileMutex = Mutex()

    /**
     * This must be assigned before the first write, or the access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var listaCultoFile: File

    internal lateinit var favoritosFile: File

    /**
     * Genera un PPTX para una lista de diapositivas de liturgia.
     *
     * Devuelve un [Result]; si la generación falla, el error se registra en el log.
     */
    suspend fun generarPptx(
        items: List<LiturgiaItem>,
        selectedPortada: String?,
        aspectRatio: String,
        usuario: String,
        targetFile: File
    ): Result<File> {
        // An empty list fails here, before any request is built, so the remote is never called
        // with zero slides.
        if (items.isEmpty()) {
            return Result.failure(IllegalArgumentException("La lista de liturgia está vacía"))
        }

        // Ids are sent in list order, and a repeated id is kept, so the same hymn can appear
        // twice.
        val datos = items.map { it.id }
        // Keys are the item's position as a string, not its id; an encargado on the third item
        // goes under "2".
        val detalles = items.mapIndexedNotNull { index, item ->
            val encargado = TerminologySanitizer.sanitizeEncargado(item.encargado)
            // Items whose sanitized encargado is null or blank get no entry.
            encargado?.takeIf { it.isNotBlank() }?.let { index.toString() to it }
        }.toMap()

        val portadaNormalizada = selectedPortada?.trim()?.takeIf { it.isNotBlank() }
        val fondoEspecial = items.mapIndexedNotNull { index, item ->
            val fondo = (item as? LiturgiaItem.SpecialSlideItem)?.fondo?.trim()
            if (fondo.isNullOrBlank()) null else index.toString() to fondo
        }.toMap()
        // "portada" sits in the same map as the index keys; those keys are only digits, so it
        // never overwrites one.
        val fondoEspecialConPortada = if (portadaNormalizada == null) {
            fondoEspecial
        } else {
            fondoEspecial + ("portada" to portadaNormalizada)
        }

        // Empty maps are sent as null, never as empty objects.
        val request = PresentacionRequest(
            datos = datos,
            aspectRatio = aspectRatio,
            portadaHoja1 = null,
            pdfCrearImagen = false,
            creditos = true,
            intercalarEstrofas = false,
            activarRiple = false,
            textoAuxiliarEnRef = false,
            textoAuxiliarEnTexto = false,
            bajoPagos = false,
            cis = "00",
            quitarReferencia = false,
            fuente = "Liberation Sans",
            detallesEspeciales = detalles.takeIf { it.isNotEmpty() },
            fondoEspecial = fondoEspecialConPortada.takeIf { it.isNotEmpty() },
            portadaSeleccionada = portadaNormalizada,
            modeloSlides = "estandar",
            formatoSalida = "pptx",
            usuario = usuario.ifBlank { "Invitado" },
        )

        // The failure is logged and still returned, so callers must handle it.
        return remote.generarPresentacionPptx(request, targetFile).onFailure { error ->
            AppLog.warn("Falló la generación del PPTX", error)
        }
    }

}
