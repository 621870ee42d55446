package com.welrevio.core.storage

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Helper de escritura atómica para las persistencias pequeñas del overlay.
 * Escribe a `<nombre>.tmp` en el MISMO directorio y reemplaza el destino con
 * `ATOMIC_MOVE` (REPLACE_EXISTING); si el FS no soporta Move atómico cae a
 * REPLACE_EXISTING. El `.tmp` se limpia en TODOS los caminos (también ante error).
 *
 * El directorio objetivo se crea si falta. Si la escritura o el reemplazo fallan
 * se lanza la excepción, pero el `.tmp` queda limpio y el archivo destino no se
 * toca si el rename no llegó a completarse.
 */
internal object AtomicFiles {

    /**
     * Temp file sits beside the target so the move stays on one file system, where an atomic
     * rename is possible.
     */
    fun writeText(target: File, text: String) {
        val dir = target.absoluteFile.parentFile
        dir?.mkdirs()
        val tmp = File(dir, "${target.name}.tmp")
        try {
            tmp.writeText(text, Charsets.UTF_8)
            replace(tmp, target)
        } finally {
            // After a successful move the temp file is gone, so this only fires when the write or
            // move threw; runCatching keeps cleanup from replacing the exception in flight.
            if (tmp.exists()) runCatching { tmp.delete() }
        }
    }

    fun writeBytes(target: File, bytes: ByteArray) {
        val dir = target.absoluteFile.parentFile
        dir?.mkdirs()
        val tmp = File(dir, "${target.name}.tmp")
        try {
            tmp.writeBytes(bytes)
            replace(tmp, target)
        } finally {
            if (tmp.exists()) runCatching { tmp.delete() }
        }
    }

    /**
     * Renombra [source] sobre [target] reemplazando. Prefiere ATOMIC_MOVE; si no
     * es soportado, cae a REPLACE_EXISTING.
     */
    fun replace(source: File, target: File) {
        try {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // Without ATOMIC_MOVE the replacement is no longer guaranteed to be atomic.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Aparta [file] a un respaldo timestamped (`<nombre>.corrupt-<ts>.bak`) sin
     * borrarlo, para que quede evidencia para diagnóstico. Devuelve el respaldo o
     * null si no se pudo mover.
     */
    fun quarantine(file: File): File? = try {
        // Locale.ROOT keeps the stamp digits ASCII whatever the default locale.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        val backup = File(file.parentFile, "${file.name}.corrupt-$stamp.bak")
        Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING)
        backup
    } catch (_: Exception) {
        // Any failure, including a missing source file, gives null instead of throwing.
        null
    }
}
