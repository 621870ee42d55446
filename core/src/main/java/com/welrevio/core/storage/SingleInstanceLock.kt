package com.welrevio.core.storage

import com.welrevio.core.log.AppLog
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException

/**
 * Protección multi-instancia: Celeste adquiere un `FileChannel.tryLock` sobre un archivo
 * compartido dentro de la carpeta de almacenamiento, de modo que dos instancias no operen
 * sobre la misma carpeta a la vez.
 */
object SingleInstanceLock {
    const val LOCK_FILE_NAME = ".celeste_instance.lock"

    fun acquire(storageDir: File): InstanceLockResult {
        // Re-checking isDirectory covers concurrent creation: mkdirs returns false if the folder
        // appeared meanwhile.
        if (!storageDir.exists() && !storageDir.mkdirs() && !storageDir.isDirectory) {
            val err = IllegalStateException("No se pudo crear la carpeta ${storageDir.absolutePath}")
            AppLog.error("Lock falló al crear carpeta", err)
            return InstanceLockResult.StorageError(storageDir, err)
        }
        val lockFile = File(storageDir, LOCK_FILE_NAME)
        val raf = try {
            // "rw" necesario para poder adquirir exclusividad; no escribimos contenido.
            RandomAccessFile(lockFile, "rw")
        } catch (e: Exception) {
            AppLog.error("No se pudo abrir archivo de bloqueo en ${lockFile.absolutePath}", e)
            return InstanceLockResult.StorageError(storageDir, e)
        }
        return try {
            // Null means another process holds the lock; an overlapping-lock exception means this
            // JVM already does.
            val lock = raf.channel.tryLock()
            if (lock != null) {
                // The file stays open inside the result, since closing its channel releases the
                // lock.
                InstanceLockResult.Acquired(raf, lock)
            } else {
                // Close failures are ignored so they never replace the AlreadyRunning result.
                runCatching { raf.close() }
                InstanceLockResult.AlreadyRunning
            }
        } catch (e: OverlappingFileLockException) {
            runCatching { raf.close() }
            InstanceLockResult.AlreadyRunning
        } catch (e: Exception) {
            runCatching { raf.close() }
            AppLog.error("Error inesperado obteniendo lock de instancia", e)
            InstanceLockResult.StorageError(storageDir, e)
        }
    }
}
