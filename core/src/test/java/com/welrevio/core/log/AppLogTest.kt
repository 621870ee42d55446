/*
 * Shows that building a HimnosRepository points AppLog at a logs folder inside the repository's
 * storage directory, and that the log rolls over once it passes a million bytes.
 */
package com.welrevio.core.log

import com.welrevio.core.repository.HimnosRepository
import java.io.File
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AppLogTest {
    @Test
    fun `el log vive bajo la carpeta del repositorio y rota pasado el millon de bytes`(@TempDir dir: File) {
        HimnosRepository(storageDirectory = dir, autoStart = false)
        AppLog.info("hola")
        val log = File(dir, "logs/celeste.log")
        assertTrue(log.readText().contains(" INFO [${Thread.currentThread().name}] hola\n"))

        // Padding the file past the limit makes the next write move it whole to celeste.1.log. A
        // fresh, small celeste.log then holds the warning and its cause.
        log.appendText("x".repeat(1_000_000))
        AppLog.warn("rotado", IllegalStateException("causa"))
        assertTrue(File(dir, "logs/celeste.1.log").length() > 1_000_000)
        val actual = log.readText()
        assertTrue(actual.length < 10_000 && " WARN " in actual && "IllegalStateException: causa" in actual)
    }
}
