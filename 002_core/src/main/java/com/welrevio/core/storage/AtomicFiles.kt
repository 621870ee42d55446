package com.welrevio.core.storage

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Escritura segura de archivos de persistencia. Evita dos riesgos:
 *
 * 1. App reventada a mitad de escritura → no quedar con un archivo a medias
 *    (escribir a `.tmp` y mover al destino de forma atómica).
 * 2. Archivo corrupto → `quarantine` lo renombra a `*.corrupt-<stamp>.bak`, de modo que la
 *    evidencia queda en disco para recuperarla a mano.
 */
object AtomicFiles {

    /** Escribe [text] de forma atómica (tmp + move) en [target]. */
    fun writeText(target: File, text: String) {
        val dir = target.absoluteFile.parentFile
        dir?.mkdirs()
        // The temp file sits in the target's own directory so the move stays on one filesystem,
        // which ATOMIC_MOVE needs. A `.tmp` left over from an earlier crash is simply overwritten
        // here.
        val tmp = File(dir, target.name + ".tmp")
        tmp.writeText(text, Charsets.UTF_8)
        replace(tmp, target)
    }

    /** Mueve [source] a [target] de forma atómica; si el FS no lo admite, reemplaza a secas. */
    fun replace(source: File, target: File) {
        try {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: AtomicMoveNotSupportedException) {
            // This fallback still replaces the target but drops the atomic guarantee of the first
            // attempt.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Renombra un [file] corrupto con sufijo `.corrupt-<timestamp>.bak`. Devuelve el archivo de
     * respaldo o null si falló. No borra nada: el corrupto queda para recuperación manual.
     */
    fun quarantine(file: File): File? = try {
        // The stamp has one-second resolution, so two quarantines of the same file within a second
        // share a backup name and the second overwrites the first.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        val backup = File(file.parentFile, file.name + ".corrupt-" + stamp + ".bak")
        Files.move(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING)
        backup
    } catch (e: Exception) {
        // Any failure, including a file that no longer exists, yields null and leaves the original
        // where it was.
        null
    }
}
