/*
 * Appends timestamped log entries to a file and rotates it by size, keeping one previous file.
 * Callers use info, warn or error, and all three pass through write. init can point the log at
 * another directory at any time. Every write runs under one lock, so a rotation and an append
 * never overlap. Any exception is swallowed, so logging never fails a caller.
 */
package com.welrevio.core.log

import com.welrevio.core.storage.CelestePaths
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Log rotativo simple (archivo actual y uno anterior, rotado por tamaño) en el directorio de datos de Celeste. */
object AppLog {
    /**
     * Once the current file is larger than this (about 1 MB), the next write rotates it before
     * appending.
     */
    private const val MAX_BYTES = 1_000_000L
    private val lock = Any()
    /**
     * Volatile so a directory set by init on one thread is seen by writers on other threads.
     */
    @Volatile private var logDir: File = File(CelestePaths.defaultStorageDir(), "logs")

    fun init(directory: File) { logDir = directory }

    /**
     * Rebuilt from logDir on each read, so it follows any later init call.
     */
    val logFile: File get() = File(logDir, "celeste.log")

    fun info(message: String) = write("INFO", message, null)
    fun warn(message: String, error: Throwable? = null) = write("WARN", message, error)
    fun error(message: String, error: Throwable? = null) = write("ERROR", message, error)

    private fun write(level: String, message: String, error: Throwable?) {
        try {
            synchronized(lock) {
                logDir.mkdirs()
                val f = logFile
                // The length is checked before appending, so a file can end up over MAX_BYTES by
                // one entry. The old backup is deleted first so the rename can take its place, and
                // appendText then creates a fresh file.
                if (f.exists() && f.length() > MAX_BYTES) {
                    val old = File(logDir, "celeste.1.log")
                    old.delete()
                    f.renameTo(old)
                }
                val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(Date())
                val sb = StringBuilder()
                    .append(stamp).append(' ').append(level).append(' ')
                    .append('[').append(Thread.currentThread().name).append("] ").append(message)
                if (error != null) {
                    val sw = StringWriter()
                    error.printStackTrace(PrintWriter(sw))
                    // trimEnd drops the trace's trailing line break, so the single '\n' added
                    // below ends each entry.
                    sb.append('\n').append(sw.toString().trimEnd())
                }
                sb.append('\n')
                f.appendText(sb.toString(), Charsets.UTF_8)
            }
        } catch (_: Exception) {
        }
    }
}
