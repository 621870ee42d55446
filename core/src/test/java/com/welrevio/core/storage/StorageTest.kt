/*
 * Checks the storage helpers against a JUnit temporary folder. The instance lock must be exclusive
 * until it is closed, and it must report a storage error when its folder cannot exist. Legacy-data
 * migration must act only in portable mode and only into an empty data folder. The migration test
 * points the Compose resources property at a fake app layout and clears it in a finally block.
 */
package com.welrevio.core.storage

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StorageTest {
    /**
     * JUnit gives each test a fresh empty folder, so lock files and migrated data never carry over
     * between tests.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `el lock de instancia se toma una vez hasta cerrarse`() {
        val primero = SingleInstanceLock.acquire(dir) as InstanceLockResult.Acquired
        // While the first lock is still held, a second acquire on the same folder must give
        // AlreadyRunning.
        assertEquals(InstanceLockResult.AlreadyRunning, SingleInstanceLock.acquire(dir))
        // Closing releases the lock, so the next acquire succeeds; it is closed at once.
        primero.close()
        (SingleInstanceLock.acquire(dir) as InstanceLockResult.Acquired).close()

        // A regular file stands where a folder is expected, so the path below it cannot be
        // created, and acquire must report that as StorageError.
        val archivo = File(dir, "no-es-carpeta").apply { writeText("x") }
        assertInstanceOf(InstanceLockResult.StorageError::class.java, SingleInstanceLock.acquire(File(archivo, "datos")))
    }

    @Test
    fun `modo portable y migracion a una carpeta data vacia`() {
        val app = File(dir, "app")
        // With resources at app/bin/resources, the test expects both the portable marker and the
        // data folder directly in app, two levels up.
        val recursos = File(app, "bin/resources").apply { mkdirs() }
        val legacy = File(dir, "legacy")
        File(legacy, "fondos_cache").mkdirs()
        File(legacy, "favoritos.json").writeText("[1]")
        File(legacy, "recursos_diapositivas_900.json").writeText("[]")
        // notas.txt and the .tmp file act as decoys, and the listings asserted below leave them
        // out.
        File(legacy, "notas.txt").writeText("x")
        File(legacy, "fondos_cache/abc.png").writeBytes(byteArrayOf(1, 2))
        File(legacy, "fondos_cache/abc.png.tmp").writeBytes(byteArrayOf(3))
        System.setProperty("compose.application.resources.dir", recursos.path)
        try {
            val data = File(app, "data")
            // There is no marker yet, so migration must not even create the data folder.
            assertFalse(CelestePaths.isPortable)
            CelestePaths.migrateLegacyDataIfEmpty(data, legacy)
            assertFalse(data.exists())

            // An empty marker file is enough to switch on portable mode.
            File(app, CelestePaths.PORTABLE_MARKER).writeText("")
            assertTrue(CelestePaths.isPortable)
            assertEquals(data, CelestePaths.defaultStorageDir())
            CelestePaths.migrateLegacyDataIfEmpty(data, legacy)
            // Only these three entries are copied, and notas.txt stays behind.
            assertEquals(listOf("favoritos.json", "fondos_cache", "recursos_diapositivas_900.json"), data.list()!!.sorted())
            // Inside fondos_cache the .tmp file is skipped and abc.png is kept.
            assertEquals(listOf("abc.png"), File(data, "fondos_cache").list()!!.toList())

            // Legacy changes and gains a file, but data is no longer empty, so the third run
            // leaves it as it is: favoritos stays [1] and lista_culto.json is not copied.
            File(legacy, "favoritos.json").writeText("[2]")
            File(legacy, "lista_culto.json").writeText("[]")
            CelestePaths.migrateLegacyDataIfEmpty(data, legacy)
            assertEquals("[1]", File(data, "favoritos.json").readText())
            assertFalse(File(data, "lista_culto.json").exists())
        } finally {
            // Clearing the property stops later tests from seeing this portable layout.
            System.clearProperty("compose.application.resources.dir")
        }
    }
}
