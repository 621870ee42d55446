package com.welrevio.core.storage

import java.io.File

/**
 * Rutas centrales de almacenamiento para CelesteApp.
 *
 * Concentra la detección de modo portátil y la carpeta de datos por defecto:
 * - Portable (existe `portable.txt` en la raíz): todo va a `<raizPortable>/data/`.
 * - Desarrollo/instalado: sigue en `%APPDATA%/CelesteApp`.
 *
 * [migrateLegacyDataIfEmpty] trae al primer arranque portátil (con `data/` vacío) los datos que
 * hubiera en la ruta antigua, para no empezar de cero ni perder la info previa.
 */
object CelestePaths {
    /** Marcador que identifica la raíz de la instalación portátil. */
    const val PORTABLE_MARKER = "portable.txt"

    /**
     * Devuelve la raíz portátil (la carpeta que contiene el marcador) o null si la app NO corre
     * portable. El marcador se busca en los 3 directorios padres de
     * `compose.application.resources.dir`.
     */
    fun appRootDir(): File? {
        val resDir = System.getProperty("compose.application.resources.dir") ?: return null
        var dir = File(resDir)
        // Only the parent, grandparent and great-grandparent of the resources dir are checked,
        // never the resources dir itself. Reaching the filesystem root returns null early.
        repeat(3) {
            dir = dir.parentFile ?: return null
            if (dir.isDirectory && File(dir, PORTABLE_MARKER).isFile) return dir
        }
        return null
    }

    /**
     * Re-reads the system property and the disk on every call; nothing is cached.
     */
    fun isPortable(): Boolean = appRootDir() != null

    /**
     * Carpeta de almacenamiento de datos por defecto según el modo:
     * - Portable: `<raizPortable>/data`.
     * - Desarrollo/instalado: `%APPDATA%/CelesteApp` (o fallback al home).
     */
    fun defaultStorageDir(): File {
        appRootDir()?.let { return File(it, "data") }
        // APPDATA is normally set only on Windows; elsewhere this resolves to
        // `~/.celeste/CelesteApp`.
        val appData = System.getenv("APPDATA")
            ?: (System.getProperty("user.home") + File.separator + ".celeste")
        return File(appData, "CelesteApp")
    }

    /**
     * En la versión portátil, si la carpeta de datos no tiene archivos, copia una vez los archivos
     * de datos conocidos desde [legacyDir] (por defecto `%APPDATA%/CelesteApp`) a [targetDir].
     * No hace nada en modo no-portable ni si el destino ya tiene datos, y nunca sobrescribe.
     */
    fun migrateLegacyDataIfEmpty(targetDir: File, legacyDir: File? = defaultLegacyStorageDir()) {
        if (!isPortable()) return
        // Only a regular file counts as existing data: a missing target, or one holding just
        // subdirectories, still gets migrated into.
        if (targetDir.isDirectory && targetDir.listFiles()?.any { it.isFile } == true) return
        val source = legacyDir ?: return
        if (!source.isDirectory || source == targetDir) return

        // listFiles returns null on an I/O error, which ends the migration quietly.
        val migrables = source.listFiles { f ->
            f.isFile && (f.name in MIGRABLE_FILES || (f.name.startsWith("recursos_diapositivas_") && f.name.endsWith(".json")))
        } ?: return
        if (migrables.isEmpty()) return

        targetDir.mkdirs()
        for (origen in migrables) {
            val destino = File(targetDir, origen.name)
            // Each copy fails on its own without stopping the rest, so a partial migration is
            // possible. An existing destination is never touched.
            if (!destino.exists()) runCatching { origen.copyTo(destino) }
        }
    }

    /** Nombres de datos exactos a migrar desde la ruta antigua. */
    private val MIGRABLE_FILES = setOf(
        "himnos_cache.json",
        "favoritos.json",
        "lista_culto.json",
    )

    /** Ruta de datos no portátil, origen por defecto de la migración. */
    private fun defaultLegacyStorageDir(): File {
        // Same path as the non-portable branch of defaultStorageDir, computed without the portable
        // check so it stays the legacy source while running portable.
        val appData = System.getenv("APPDATA")
            ?: (System.getProperty("user.home") + File.separator + ".celeste")
        return File(appData, "CelesteApp")
    }
}
