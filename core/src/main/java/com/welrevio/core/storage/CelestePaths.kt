package com.welrevio.core.storage

import java.io.File

/**
 * Resolución de rutas de almacenamiento del overlay.
 *
 * MODO PORTABLE: si la app está corriendo desde el ZIP portable (existe un
 * `portable.txt` ancla en la raíz de extracción), los datos editables viven en
 * una carpeta `data/` JUNTO a la app. El ancla se localiza subiendo desde
 * `compose.application.resources.dir`.
 *
 * MODO INSTALADO: copia local por usuario (APPDATA), ver [defaultStorageDir].
 */
object CelestePaths {

    const val PORTABLE_MARKER = "portable.txt"
    const val FONDOS_CACHE_DIR = "fondos_cache"
    private val MIGRABLE_FILES = setOf("himnos_cache.json", "favoritos.json", "lista_culto.json")

    /**
     * Carpeta raíz de la app portable (la que contiene `portable.txt`),
     * o null si no hay evidencia de modo portable.
     */
    fun appRootDir(): File? {
        val resourcesDir = System.getProperty("compose.application.resources.dir") ?: return null
        // Without this property there is nothing to climb from, so portable mode is off.
        var current: File? = File(resourcesDir)
        // Subir hasta 3 niveles buscando el ancla portable.txt.
        repeat(3) {
            // Reaching the file system root ends the search early.
            val parent = current?.parentFile ?: return null
            current = parent
            if (current!!.isDirectory && File(current!!, PORTABLE_MARKER).isFile) {
                return current!!
            }
        }
        return null
    }

    /** True si estamos corriendo desde el ZIP portable (programa y datos movibles juntos). */
    val isPortable: Boolean get() = appRootDir() != null

    /**
     * Directorio base por defecto de los datos editables:
     * - portable: `<raíz>/data/`
     * - instalado: `%APPDATA%/CelesteApp/` (o `<user.home>/.celeste/CelesteApp/` si no hay APPDATA)
     */
    fun defaultStorageDir(): File {
        val root = appRootDir()
        return if (root != null) {
            File(root, "data")
        } else {
            // APPDATA set gives APPDATA/CelesteApp; otherwise user.home "/home/u" gives
            // "/home/u/.celeste/CelesteApp".
            val appData = System.getenv("APPDATA")
                ?: (System.getProperty("user.home") + File.separator + ".celeste")
            File(appData, "CelesteApp")
        }
    }

    /**
     * En modo portable, si [targetDir] no tiene archivos ni `fondos_cache/` con contenido,
     * copia desde [legacyDir] los JSON migrables y el subárbol `fondos_cache/`, sin pisar
     * archivos que ya existan en el destino.
     * En modo instalado no migra.
     */
    fun migrateLegacyDataIfEmpty(targetDir: File, legacyDir: File? = defaultLegacyStorageDir()) {
        if (!isPortable) return

        // && binds tighter than ||: empty means the directory is missing, or it holds no plain
        // files and fondos_cache is missing or empty. An unreadable listing counts as empty.
        val targetLooksEmpty = !targetDir.isDirectory ||
            // data/ no tiene archivos sueltos ni cache de imágenes propia
            (targetDir.listFiles()?.none { it.isFile } ?: true) &&
                File(targetDir, FONDOS_CACHE_DIR).listFiles().isNullOrEmpty()
        if (!targetLooksEmpty) return

        val source = legacyDir ?: return
        // Guards against copying a folder onto itself; File equality compares paths as written.
        if (!source.isDirectory || source == targetDir) return

        // Besides the fixed names, every recursos_diapositivas_*.json is migrated.
        val legacyJsonFiles = source.listFiles { file ->
            file.isFile && (
                file.name in MIGRABLE_FILES ||
                    file.name.startsWith("recursos_diapositivas_") && file.name.endsWith(".json")
                )
        }.orEmpty()
        val legacyImageCache = File(source, FONDOS_CACHE_DIR)
        val hasImageCache = legacyImageCache.isDirectory && !legacyImageCache.listFiles().isNullOrEmpty()
        // With nothing to migrate the target directory is not even created.
        if (legacyJsonFiles.isEmpty() && !hasImageCache) return

        targetDir.mkdirs()
        legacyJsonFiles.forEach { legacyFile ->
            val targetFile = File(targetDir, legacyFile.name)
            // copyTo without overwrite throws on an existing target; runCatching lets one failed
            // copy leave the rest running.
            if (!targetFile.exists()) {
                runCatching { legacyFile.copyTo(targetFile) }
            }
        }

        if (hasImageCache) {
            copyDirectoryWithoutOverwrite(
                sourceDir = legacyImageCache,
                targetDir = File(targetDir, FONDOS_CACHE_DIR),
            )
        }
    }

    private fun copyDirectoryWithoutOverwrite(sourceDir: File, targetDir: File) {
        targetDir.mkdirs()
        sourceDir.listFiles().orEmpty().forEach { child ->
            val target = File(targetDir, child.name)
            when {
                child.isDirectory -> copyDirectoryWithoutOverwrite(child, target)
                // Entries that are neither file nor directory are skipped.
                !child.isFile -> Unit
                // .tmp = estado parcial del writer atómico → nunca se migra.
                child.name.endsWith(".tmp") -> Unit
                !target.exists() -> runCatching { child.copyTo(target) }
            }
        }
    }

    /**
     * Same path as installed mode in defaultStorageDir, so the legacy source is the per-user
     * installed copy.
     */
    private fun defaultLegacyStorageDir(): File {
        val appData = System.getenv("APPDATA")
            ?: (System.getProperty("user.home") + File.separator + ".celeste")
        return File(appData, "CelesteApp")
    }
}
