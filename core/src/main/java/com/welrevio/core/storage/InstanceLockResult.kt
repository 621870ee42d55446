package com.welrevio.core.storage

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock

/**
 * Resultado de tomar el lock de single-instance.
 *
 *  - [Acquired]: se tomó el lock. [close] libera el FileLock y cierra el archivo.
 *  - [AlreadyRunning]: el lock ya lo tiene otra instancia.
 *  - [StorageError]: no se pudo preparar o bloquear el directorio de datos.
 */
sealed interface InstanceLockResult {
    /**
     * The lock stays held for as long as this is kept open.
     */
    class Acquired(
        private val raf: RandomAccessFile,
        private val lock: FileLock,
    ) : InstanceLockResult, Closeable {
        /**
         * Release comes before close, each guarded separately, so a failed release still closes
         * the file and a second close never throws.
         */
        override fun close() {
            runCatching { lock.release() }
            runCatching { raf.close() }
        }
    }

    /** Otra instancia ya tiene el lock. */
    data object AlreadyRunning : InstanceLockResult

    /** No se pudo preparar o bloquear [directory]; [cause] es el error original. */
    data class StorageError(
        val directory: File,
        val cause: Throwable,
    ) : InstanceLockResult
}
