package com.welrevio.core.repository

import com.welrevio.core.log.AppLog
import com.welrevio.core.storage.AtomicFiles
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File

/**
 * Escribe [value] atómicamente a [file] bajo [mutex]. Los errores de
 * escritura se registran en el log y no se propagan.
 */
internal suspend fun <T> HimnosRepository.writeJson(file: File, mutex: Mutex, value: T) = mutex.withLock {
    // The lock spans the whole write, so two writes to one file never interleave.
    try {
        AtomicFiles.writeText(file, gson.toJson(value))
    } catch (e: Exception) {
        // Errors stop here, so callers are not told that the save failed.
        AppLog.error("No se pudo guardar ${file.name}", e)
    }
}
