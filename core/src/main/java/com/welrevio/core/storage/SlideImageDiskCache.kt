/*
 * Keeps slide background images on disk, keyed by a canonical URL (no fragment, no "v" query
 * parameter), while each record also stores the exact versioned URL it was downloaded from. Until
 * loadIndex fills the in-memory index from the JSON file, every lookup misses. isUpToDate and
 * readCachedBytes read that index under indexMutex. getOrDownload serves a matching copy,
 * otherwise fetches under a per-key mutex and persists through persistImageLocked. Failed or
 * invalid fetches fall back to any older copy under the same key, and cachedCount publishes the
 * index size after each load or write.
 */
package com.welrevio.core.storage

import com.welrevio.core.log.AppLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Caché persistente de fondos.
 *
 * - Cada item conserva su última URL remota versionada y su archivo local.
 * - Si cambia la URL versionada, la nueva descarga reemplaza al archivo anterior
 *   y se guarda de forma atómica.
 * - El lector puede pedir bytes "stale" si no hay red, para no romper la presentación.
 */
class SlideImageDiskCache(
    val cacheDir: File,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    private val gson = Gson()
    private val indexFile = File(cacheDir, "cache_index.json")
    private val indexMutex = Mutex()
    /**
     * One mutex per canonical key, created on first use and never removed, so concurrent downloads
     * of the same image wait for a single fetch.
     */
    private val downloadLocks = ConcurrentHashMap<String, Mutex>()
    /**
     * Canonical key to record, guarded by indexMutex; insertion order is kept, so the JSON index
     * is written in that order.
     */
    private val indexEntries = LinkedHashMap<String, CachedImageRecord>()

    /**
     * Set only from loadIndex and persistImageLocked, always to the current index size.
     */
    private val _cachedCount = MutableStateFlow(0)
    val cachedCount: StateFlow<Int> = _cachedCount.asStateFlow()

    suspend fun loadIndex() = withContext(ioDispatcher) {
        indexMutex.withLock {
            if (!indexFile.exists()) {
                _cachedCount.value = 0
                return@withContext
            }
            // A null parse result is turned into an exception so that it takes the same path as
            // malformed JSON: the file goes to AtomicFiles.quarantine, the backup name is logged,
            // and the index starts empty.
            val parsed = try {
                val type = object : TypeToken<Map<String, CachedImageRecord>>() {}.type
                gson.fromJson<Map<String, CachedImageRecord>>(indexFile.readText(), type)
                    ?: throw IllegalStateException("Índice de caché vacío")
            } catch (e: Exception) {
                val backup = AtomicFiles.quarantine(indexFile)
                AppLog.error("Índice de fondos corrupto; respaldado como ${backup?.name}", e)
                null
            }
            indexEntries.clear()
            // Keys are kept as read, without re-canonicalizing. Records with blank fields, or
            // whose image file is missing or zero-length, are dropped and their stored values
            // trimmed.
            parsed?.forEach { (url, record) ->
                val fileName = record.fileName.trim()
                val versionedUrl = record.versionedUrl.trim()
                if (fileName.isBlank() || versionedUrl.isBlank()) {
                    return@forEach
                }
                val image = File(cacheDir, fileName)
                if (image.isFile && image.length() > 0L) {
                    indexEntries[url] = CachedImageRecord(fileName, versionedUrl)
                }
            }
            _cachedCount.value = indexEntries.size
        }
    }

    /** Indica si el caché local contiene la versión exacta del item. */
    suspend fun isUpToDate(url: String): Boolean =
        withContext(ioDispatcher) {
            val normalizedUrl = url.trim()
            if (normalizedUrl.isBlank()) {
                return@withContext false
            }
            val canonicalKey = canonicalKey(normalizedUrl)
            indexMutex.withLock {
                val record = indexEntries[canonicalKey] ?: return@withContext false
                if (record.versionedUrl != normalizedUrl) {
                    return@withContext false
                }
                val file = File(cacheDir, record.fileName)
                file.isFile && file.length() > 0L
            }
        }

    /**
     * Returns null unless the record exists, its versioned URL matches (or allowStale skips that
     * check), and the file reads as non-empty, non-HTML bytes.
     */
    suspend fun readCachedBytes(url: String, allowStale: Boolean = false): ByteArray? =
        withContext(ioDispatcher) {
            val normalizedUrl = url.trim()
            if (normalizedUrl.isBlank()) {
                return@withContext null
            }
            val canonicalKey = canonicalKey(normalizedUrl)
            // Only the record lookup is done under indexMutex; the file itself is read after the
            // lock is released.
            val file = indexMutex.withLock {
                val record = indexEntries[canonicalKey] ?: return@withContext null
                if (!allowStale && record.versionedUrl != normalizedUrl) {
                    return@withContext null
                }
                File(cacheDir, record.fileName).takeIf { it.isFile && it.length() > 0L }
            } ?: return@withContext null
            // Read errors and HTML bodies count as a miss rather than an exception.
            runCatching { file.readBytes() }.getOrNull()
                ?.takeIf { it.isNotEmpty() && !looksLikeHtml(it) }
        }

    suspend fun getOrDownload(
        url: String,
        fetcher: suspend (String) -> Result<ByteArray>
    ): Result<ByteArray> = withContext(ioDispatcher) {
        val normalizedUrl = url.trim()
        if (normalizedUrl.isBlank()) {
            return@withContext Result.failure(IllegalArgumentException("URL de imagen vacía"))
        }

        // Fast path that avoids the download lock when a matching copy already exists.
        readCachedBytes(normalizedUrl)?.let { return@withContext Result.success(it) }

        val canonicalKey = canonicalKey(normalizedUrl)
        val downloadLock = downloadLocks.computeIfAbsent(canonicalKey) { Mutex() }
        downloadLock.withLock {
            // Checked again after acquiring the lock, since a caller that held it may have just
            // persisted this version.
            readCachedBytes(normalizedUrl)?.let { return@withContext Result.success(it) }

            // Cancellation is rethrown so it is not turned into a failed Result. Any other
            // exception from fetcher becomes Result.failure and follows the stale fallback.
            val remote = try {
                fetcher(normalizedUrl)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                Result.failure<ByteArray>(e)
            }

            return@withContext remote.fold(
                // Respuestas vacías o páginas de error no deben persistirse.
                onSuccess = { bytes ->
                    if (bytes.isNotEmpty() && !looksLikeHtml(bytes)) {
                        // Persisting failures are only logged, so the caller still receives the
                        // downloaded bytes.
                        persistImageLocked(canonicalKey, normalizedUrl, bytes)
                        Result.success(bytes)
                    } else {
                        // Si la red entregó una respuesta inválida, una versión antigua sigue siendo útil.
                        val stale = readCachedBytes(normalizedUrl, allowStale = true)
                        if (stale != null) Result.success(stale)
                        else Result.failure(IOException("La respuesta no contiene una imagen válida"))
                    }
                },
                // Al perder red, la presentación sigue abriendo con la última copia coherente.
                onFailure = { error ->
                    val stale = readCachedBytes(normalizedUrl, allowStale = true)
                    if (stale != null) {
                        AppLog.info("Sirviendo copia local previa para $canonicalKey (sin red)")
                        Result.success(stale)
                    } else {
                        Result.failure(error)
                    }
                }
            )
        }
    }

    /**
     * Runs while the caller holds the key's download lock. The image is written before the index,
     * so the index never points to a file that was not written. A new version with the same
     * derived name overwrites the previous file in place.
     */
    private suspend fun persistImageLocked(
        canonicalKey: String,
        versionedUrl: String,
        bytes: ByteArray
    ) {
        val fileName = deterministicFileName(canonicalKey, versionedUrl)
        val targetFile = File(cacheDir, fileName)
        val persistError = runCatching {
            AtomicFiles.writeBytes(targetFile, bytes)
            indexMutex.withLock {
                val previous = indexEntries[canonicalKey]
                // The old file is deleted only when the derived name differs, which happens only
                // if the extension derived from the versioned URL changed.
                if (previous != null && previous.fileName != fileName) {
                    // Si cambió el nombre del archivo, eliminar la versión vieja.
                    runCatching { File(cacheDir, previous.fileName).delete() }
                }
                indexEntries[canonicalKey] = CachedImageRecord(fileName, versionedUrl)
                _cachedCount.value = indexEntries.size
                AtomicFiles.writeText(indexFile, gson.toJson(indexEntries))
            }
        }.exceptionOrNull()
        if (persistError != null) {
            AppLog.warn("No se pudo guardar imagen en caché local ($fileName)", persistError)
        }
    }

    companion object {
        private val SUPPORTED_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp")

        internal fun canonicalKey(rawUrl: String): String {
            val trimmed = rawUrl.trim()
            val parsed = trimmed.toHttpUrlOrNull() ?: return trimmed
            return parsed.newBuilder()
                .fragment(null)
                .apply {
                    if (parsed.queryParameterNames.contains("v")) {
                        removeAllQueryParameters("v")
                    }
                }
                .build()
                .toString()
        }

        /**
         * The first 12 bytes of SHA-256 of the key give 24 hex characters, so every version of one
         * key shares the prefix. Example: "bg.PNG" yields "png", while "bg.gif" or no dot yields
         * "img".
         */
        private fun deterministicFileName(canonicalKey: String, url: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(canonicalKey.toByteArray())
                .take(12)
                .joinToString("") { "%02x".format(it) }
            // Si la URL no se puede interpretar, se toma el último tramo de la ruta a mano.
            val pathSegment = url.toHttpUrlOrNull()?.pathSegments?.lastOrNull()
                ?: url.substringBefore('?').substringAfterLast('/')
            val extension = pathSegment
                .substringAfterLast('.', "")
                .lowercase(Locale.ROOT)
                .takeIf { it in SUPPORTED_EXTENSIONS }
                ?: "img"
            return "$digest.$extension"
        }

        /**
         * Decodes at most 64 leading bytes with the default charset, then trims and lowercases
         * them. This is enough to spot error pages, whose text starts with a doctype or html tag,
         * unlike image bytes.
         */
        private fun looksLikeHtml(bytes: ByteArray): Boolean {
            val prefix = String(bytes.copyOfRange(0, minOf(bytes.size, 64)))
                .trimStart()
                .lowercase(Locale.ROOT)
            return prefix.startsWith("<!doctype") || prefix.startsWith("<html")
        }
    }
}
