package com.welrevio.core.repository

import com.welrevio.core.api.ApiErrors
import com.welrevio.core.api.HimnoJson
import com.welrevio.core.api.HimnosApiClient
import com.welrevio.core.api.HimnosRemote
import com.welrevio.core.api.RecursoDiapositivaItem
import com.welrevio.core.api.SlideResourceSpec
import com.welrevio.core.api.SlideResourceSpecs
import com.welrevio.core.log.AppLog
import com.welrevio.core.model.Himno
import com.welrevio.core.model.LiturgiaItem
import com.welrevio.core.model.SpecialSlide
import com.welrevio.core.model.SpecialSlides
import com.welrevio.core.storage.AtomicFiles
import com.welrevio.core.storage.CelestePaths
import com.welrevio.core.storage.PrefetchSummary
import com.welrevio.core.storage.SlideImageDiskCache
import com.welrevio.core.text.TerminologySanitizer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.util.SortedMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Central data store of the app. All mutable state lives in [MutableStateFlow]s so
 * every screen observes the exact same source of truth (SSOT). Persistence:
 *
 *  - Favoritos  -> JSON file.
 *  - Lista de culto -> JSON file.
 *  - Catálogo del servidor -> JSON cache file, loaded first for instant UI.
 *
 * Corrupt files are quarantined and treated as missing.
 * The catalog is then refreshed from the server off the main thread.
 */
class HimnosRepository(
    private val remote: HimnosRemote = HimnosApiClient(),
    storageDirectory: File? = null,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val persistDebounceMs: Long = 400L,
    autoStart: Boolean = true,
) {
    /**
     * With SupervisorJob, a failing child such as the refresh does not cancel the persistence
     * collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val gson = Gson()
    private val instanceCounter = AtomicLong(System.currentTimeMillis())
    private val stateLock = Any()

    // Mutexes are per-target so persisting one file never waits on another.
    private val refreshMutex = Mutex()
    private val favoritosFileMutex = Mutex()
    private val cultoFileMutex = Mutex()
    private val cacheFileMutex = Mutex()

    /**
     * The directory is created up front because every file below is resolved inside it.
     */
    private val storageDir = (storageDirectory ?: CelestePaths.defaultStorageDir()).also { it.mkdirs() }
    private val himnosCacheFile = File(storageDir, "himnos_cache.json")
    private val favoritosFile = File(storageDir, "favoritos.json")
    private val listaCultoFile = File(storageDir, "lista_culto.json")
    private val imageCache = SlideImageDiskCache(File(storageDir, "fondos_cache"), ioDispatcher)
    private val prefetchMutex = Mutex()

    /** Directorio raíz de persistencia (favoritos, lista de culto, recursos y diagnóstico). */
    val storageDirectory: File get() = storageDir
    val cachedImageCount: StateFlow<Int> = imageCache.cachedCount

    // ---------- Internal sources of truth ----------
    private val himnosRaw = MutableStateFlow<List<Himno>>(emptyList())
    private val _favoritosIds = MutableStateFlow<Set<Int>>(emptySet())
    private val cultoEntries = MutableStateFlow<List<CultoEntry>>(emptyList())

    // ---------- Derived public flows ----------
    private val _himnos = MutableStateFlow<List<Himno>>(emptyList())
    private val _listaCulto = MutableStateFlow<List<LiturgiaItem>>(emptyList())
    val favoritosIds: StateFlow<Set<Int>> = _favoritosIds.asStateFlow()
    val himnos: StateFlow<List<Himno>> = _himnos.asStateFlow()
    val listaCulto: StateFlow<List<LiturgiaItem>> = _listaCulto.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _lastUpdatedMillis = MutableStateFlow<Long?>(null)
    val lastUpdatedMillis: StateFlow<Long?> = _lastUpdatedMillis.asStateFlow()

    /** True once the IO-thread loader has read persisted state into the public flows. */
    private val _isReady = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = _isReady.asStateFlow()

    init {
        // Diagnostics are written under the storage directory.
        AppLog.init(File(storageDir, "logs"))
        if (autoStart) start()
    }

    // Recursos de fondos de diapositivas por clave (código o categoría).
    private val recursosCache: SortedMap<String, List<RecursoDiapositivaItem>> = sortedMapOf()
    private val recursosFileMutex = Mutex()

    /** Starts background loading, persistence and the server refresh. */
    fun start(): Job = scope.launch {
        // Load runs before persistence starts because a StateFlow collector sees the current value
        // at once. Started earlier, the debounced writers could save the empty initial state over
        // the files on disk. The server refresh comes last so cached data shows first.
        loadLocalState()   // Main-safe: reads files on IO dispatcher
        startPersistence() // Debounced JSON persistence for editable state only
        refreshHimnosFromServer()
    }

    fun nextInstanceId(): Long = instanceCounter.incrementAndGet()

    // ---------- Offline-first network load ----------

    /** Downloads the latest catalog from the server and persists it. Safe to call repeatedly. */
    suspend fun refreshHimnosFromServer(): Boolean = withContext(ioDispatcher) {
        // One refresh at a time; a concurrent call returns false.
        if (!refreshMutex.tryLock()) return@withContext false
        try {
            _isLoading.value = true
            _error.value = null
            val result = remote.fetchHimnos()
            result.onSuccess { fresh ->
                val sorted = fresh.sortedBy { it.id }
                // The catalog and both derived flows change under one lock. This way the worship
                // list never resolves hymn names against a catalog other than the one published in
                // himnos.
                synchronized(stateLock) {
                    himnosRaw.value = sorted
                    publishHimnosLocked()
                    publishCultoLocked()
                }
                // The cache file is written outside the synchronized block, because a suspending
                // call cannot run inside it.
                writeJson(himnosCacheFile, cacheFileMutex, sorted)
                _lastUpdatedMillis.value = System.currentTimeMillis()
                AppLog.info("Catálogo actualizado: ${sorted.size} himnos")
            }.onFailure {
                AppLog.warn("No se pudo actualizar el catálogo", it)
                _error.value = ApiErrors.friendlyMessage(it)
            }
            result.isSuccess
        } finally {
            _isLoading.value = false
            // Unlocking in finally also releases the mutex when fetchHimnos throws or the
            // coroutine is cancelled.
            refreshMutex.unlock()
        }
    }

    // ---------- Favoritos ----------

    fun toggleFavorito(himnoId: Int) {
        synchronized(stateLock) {
            val current = _favoritosIds.value
            _favoritosIds.value = if (himnoId in current) current - himnoId else current + himnoId
            publishHimnosLocked()
        }
    }

    // ---------- Lista de culto ----------

    fun agregarAListaCulto(himno: Himno): Long = addEntry(CultoEntry(nextInstanceId(), false, himno.id))

    fun agregarEspecialAListaCulto(specialSlide: SpecialSlide): Long =
        addEntry(CultoEntry(nextInstanceId(), true, specialSlide.id))

    private fun addEntry(entry: CultoEntry): Long {
        mutateCulto { it + entry }
        return entry.instanceId
    }

    fun removerDeListaCulto(instanceId: Long): RemovedCultoEntry? {
        var removed: RemovedCultoEntry? = null
        mutateCulto { list ->
            val index = list.indexOfFirst { it.instanceId == instanceId }
            if (index < 0) {
                list
            } else {
                removed = RemovedCultoEntry(index, list[index])
                list.toMutableList().also { it.removeAt(index) }
            }
        }
        return removed
    }

    fun restaurarEnListaCulto(removed: RemovedCultoEntry) {
        mutateCulto { list ->
            if (list.any { it.instanceId == removed.entry.instanceId }) list
            else list.toMutableList().also { target ->
                target.add(removed.index.coerceIn(0, target.size), removed.entry)
            }
        }
    }

    fun moverItemListaCulto(instanceId: Long, offset: Int) {
        mutateCulto { list ->
            val from = list.indexOfFirst { it.instanceId == instanceId }
            val to = from + offset
            if (from < 0 || to !in list.indices || from == to) {
                list
            } else {
                // The item is removed first, and the target index refers to the list without it.
                // For example, moving A by +1 in [A, B, C] gives [B, C] and then [B, A, C].
                list.toMutableList().also { target -> target.add(to, target.removeAt(from)) }
            }
        }
    }

    fun actualizarEncargado(instanceId: Long, encargado: String?) {
        // The sanitized value is compared against the stored one, so an unchanged encargado keeps
        // the entry instance.
        val clean = TerminologySanitizer.sanitizeEncargado(encargado)
        mutateCulto { list ->
            list.map { if (it.instanceId == instanceId && it.encargado != clean) it.copy(encargado = clean) else it }
        }
    }

    fun seleccionarFondoEspecial(instanceId: Long, fondoId: String?) {
        // Blank IDs become null, which clears the selected background.
        val clean = fondoId?.trim()?.takeIf { it.isNotBlank() }
        mutateCulto { list ->
            list.map { if (it.instanceId == instanceId && it.fondo != clean) it.copy(fondo = clean) else it }
        }
    }

    fun limpiarListaCulto(): List<CultoEntry> {
        var previous: List<CultoEntry> = emptyList()
        // The old list is returned so the caller can undo with restaurarListaCulto.
        mutateCulto { list -> previous = list; emptyList() }
        return previous
    }

    fun restaurarListaCulto(entries: List<CultoEntry>) {
        mutateCulto { entries }
    }

    /** Applies one list change and republishes its snapshot in the same critical section. */
    private inline fun mutateCulto(transform: (List<CultoEntry>) -> List<CultoEntry>) {
        synchronized(stateLock) {
            val before = cultoEntries.value
            val after = transform(before)
            // A transform signals "no change" by returning the same list instance. The identity
            // check then skips republishing and leaves the debounced persistence untouched.
            if (after !== before) {
                cultoEntries.value = after
                publishCultoLocked()
            }
        }
    }

    private fun publishHimnosLocked() {
        val favs = _favoritosIds.value
        _himnos.value = himnosRaw.value.map { h ->
            val fav = h.id in favs
            // Unchanged hymns keep their instance, so only hymns whose flag changed are copied.
            if (h.esFavorito == fav) h else h.copy(esFavorito = fav)
        }
    }

    private fun publishCultoLocked() {
        val byId = himnosRaw.value.associateBy { it.id }
        _listaCulto.value = cultoEntries.value.mapNotNull { entry ->
            if (entry.isSpecial) {
                // A special slide whose ID is not found in SpecialSlides is left out of the
                // published list. It stays in cultoEntries and is still persisted.
                SpecialSlides.findById(entry.id)?.let {
                    LiturgiaItem.SpecialSlideItem(entry.instanceId, it, entry.encargado, entry.fondo)
                }
            } else {
                // Server catalog is the source of truth; keep a placeholder only when the
                // ID is no longer published so user data is never silently dropped.
                val himno = byId[entry.id] ?: Himno(entry.id, "Himno #${entry.id}")
                LiturgiaItem.HimnoItem(entry.instanceId, himno, entry.encargado)
            }
        }
    }

    private fun readHimnosCache(): List<Himno>? {
        if (!himnosCacheFile.exists()) return null
        return try {
            HimnoJson.parseList(himnosCacheFile.readText(Charsets.UTF_8))
                .takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            val backup = AtomicFiles.quarantine(himnosCacheFile)
            AppLog.error("Caché de himnos corrupta; respaldada como ${backup?.name}", e)
            null
        }
    }

    // ---------- Local persistence ----------

    internal suspend fun loadLocalState(): Unit = withContext(ioDispatcher) {
        imageCache.loadIndex()
        // All disk reads happen here, off the main thread. Corrupt files are quarantined
        // and treated as empty instead of crashing or blocking the UI.
        val persistedFavorites: Set<Int>? = readJson(favoritosFile, object : TypeToken<Set<Int>>() {}.type)
        val cachedHimnos = readHimnosCache()
        val persistedCulto: List<CultoEntry>? =
            readJson(listaCultoFile, object : TypeToken<List<CultoEntry>>() {}.type)

        // Recursos de fondos de diapositivas cacheados por código en ejecuciones anteriores.
        val recursosEnDisco = (storageDir.listFiles { f ->
            f.name.startsWith("recursos_diapositivas_") && f.name.endsWith(".json")
        } ?: emptyArray()).mapNotNull { file ->
            val key = file.name.removePrefix("recursos_diapositivas_").removeSuffix(".json")
            readJson<List<RecursoDiapositivaItem>>(file, object : TypeToken<List<RecursoDiapositivaItem>>() {}.type)
                ?.takeIf { it.isNotEmpty() }
                ?.let { key to it }
        }

        synchronized(stateLock) {
            // Not destructive: anything the user changed while this was reading stays.
            if (persistedFavorites != null) _favoritosIds.value = persistedFavorites + _favoritosIds.value

            // The cache is used only if a server refresh has not already filled the catalog.
            // Fresher data is never overwritten by the cache.
            if (!cachedHimnos.isNullOrEmpty() && himnosRaw.value.isEmpty()) {
                // Entries with a non-positive ID or no name are dropped. esFavorito is reset
                // because publishHimnosLocked derives it from the favorites set.
                himnosRaw.value = cachedHimnos
                    .filter { it.id > 0 && it.nombre != null }
                    .map { it.copy(esFavorito = false) }
                    .sortedBy { it.id }
            }

            if (persistedCulto != null) {
                // Items restored from disk get fresh unique instanceIds.
                val restored = persistedCulto
                    .filter { it.isSpecial || it.id > 0 }
                    .map { entry ->
                        entry.copy(
                            instanceId = nextInstanceId(),
                            // Blank values are normalized to null.
                            encargado = entry.encargado?.trim()?.takeIf { it.isNotBlank() },
                            fondo = entry.fondo?.trim()?.takeIf { it.isNotBlank() },
                        )
                    }
                // Restored entries go before any entries the user added while loading was in
                // progress.
                cultoEntries.value = restored + cultoEntries.value
            }

            // putIfAbsent keeps any entry a server refresh stored during loading over the older
            // copy on disk.
            recursosEnDisco.forEach { (key, items) -> recursosCache.putIfAbsent(key, items) }
            publishHimnosLocked()
            publishCultoLocked()
        }
        // The last-update time is taken from the cache file's modification time, since no
        // timestamp is stored inside it.
        if (himnosCacheFile.exists() && !cachedHimnos.isNullOrEmpty()) {
            _lastUpdatedMillis.value = himnosCacheFile.lastModified()
        }
        // This is set only after all persisted state has been published.
        _isReady.value = true
    }

    @OptIn(FlowPreview::class)
    private fun startPersistence() {
        // Each change persists ONLY its own editable file. The catalog cache is
        // saved once when the server returns it, never on every lightweight edit.
        scope.launch {
            _favoritosIds.debounce(persistDebounceMs).collect {
                // The collected value is ignored and the current value is read, so the write
                // always reflects the latest state.
                writeJson(favoritosFile, favoritosFileMutex, _favoritosIds.value)
            }
        }
        scope.launch {
            // Never persist derived liturgy items: they need a catalog and are rebuilt
            // from this small stable snapshot on the next launch.
            cultoEntries.debounce(persistDebounceMs).collect {
                // Instance IDs are zeroed on save because loading always assigns fresh ones from
                // nextInstanceId, so stored IDs are never used again.
                writeJson(listaCultoFile, cultoFileMutex, cultoEntries.value.map { it.copy(instanceId = 0L) })
            }
        }
    }

    /** Forces a synchronous flush of persisted state. Safe to call from tests or before shutdown. */
    suspend fun flush() {
        // Before loading finishes, memory may still hold empty state. Skipping the write keeps it
        // from overwriting the files.
        if (!_isReady.value) return
        writeJson(favoritosFile, favoritosFileMutex, _favoritosIds.value)
        writeJson(listaCultoFile, cultoFileMutex, cultoEntries.value.map { it.copy(instanceId = 0L) })
    }

    /** Flushes pending state and cancels all background work. Call from the UI layer on quit. */
    fun shutdown() {
        try {
            // Blocks the caller for at most 3 s while the final write runs.
            runBlocking {
                // On timeout, withTimeoutOrNull returns null and the write is abandoned. The scope
                // is cancelled in finally either way.
                withTimeoutOrNull(3000) { flush() }
            }
        } catch (e: Exception) {
            AppLog.error("Error al guardar durante el cierre", e)
        } finally {
            scope.cancel()
        }
    }

    private suspend fun writeJson(file: File, mutex: Mutex, value: Any?): Unit = withContext(ioDispatcher) {
        // The per-file mutex keeps two writes to the same file from running at once. The debounced
        // writer and flush can otherwise overlap.
        mutex.withLock { AtomicFiles.writeText(file, gson.toJson(value), Charsets.UTF_8) }
    }

    private fun <T> readJson(file: File, type: Type): T? {
        if (!file.exists()) return null
        return try {
            gson.fromJson<T>(file.readText(Charsets.UTF_8), type)
                ?: throw IllegalStateException("JSON vacío")
        } catch (e: Exception) {
            val backup = AtomicFiles.quarantine(file)
            AppLog.error("Archivo corrupto ${file.name}; respaldado como ${backup?.name}", e)
            null
        }
    }

    // ---------- PowerPoint generation ----------

    suspend fun generarPptx(
        items: List<LiturgiaItem>,
        targetFile: File,
        aspectRatio: String = "16:9",
        usuario: String = "Invitado",
        selectedPortada: String? = null
    ): Result<File> = withContext(ioDispatcher) {
        runCatching {
            val slides = items.map { item ->
                when (item) {
                    is LiturgiaItem.HimnoItem -> item.himno.toPresentationSlide(item.encargado)
                    is LiturgiaItem.SpecialSlideItem -> item.specialSlide.toPresentationSlide(
                        item.encargado,
                        item.fondo,
                    )
                }
            }
            val specs = SlideDesignSpec(aspectRatio = aspectRatio)
            // "AMBAS" includes the initial and final slides, null or "" includes neither, and any
            // other value includes only the initial slide.
            when (selectedPortada) {
                "AMBAS" -> {
                    CelestePptxGenerator.createPresentation(
                        context = null,
                        file = targetFile,
                        usuario = usuario,
                        slides = slides,
                        typography = specs,
                        includeInitialSlide = true,
                        includeFinalSlide = true,
                    )
                }
                null, "" -> {
                    CelestePptxGenerator.createPresentation(
                        context = null,
                        file = targetFile,
                        usuario = usuario,
                        slides = slides,
                        typography = specs,
                        includeInitialSlide = false,
                        includeFinalSlide = false,
                    )
                }
                else -> {
                    CelestePptxGenerator.createPresentation(
                        context = null,
                        file = targetFile,
                        usuario = usuario,
                        slides = slides,
                        typography = specs,
                        includeInitialSlide = !selectedPortada.isNullOrEmpty(),
                        includeFinalSlide = false,
                    )
                }
            }
        }
    }

    // ---------- Recursos dinámicos de fondos (recursosDiapositivas) ----------

    private fun recursosCacheKey(codigo: String?, categoria: String?): String =
        codigo?.trim()?.takeIf { it.isNotBlank() } ?: categoria?.trim()?.takeIf { it.isNotBlank() } ?: "default"

    /**
     * Characters outside [a-zA-Z0-9_-] become "_". For example, key "coro/2" maps to
     * recursos_diapositivas_coro_2.json.
     */
    private fun recursosFile(key: String): File =
        File(storageDir, "recursos_diapositivas_${key.replace(Regex("[^a-zA-Z0-9_-]"), "_")}.json")

    /** Recursos cacheados actualmente para un código dado, o vacío si nunca se consultaron. */
    fun recursosEnCache(codigo: String?, categoria: String? = null): List<RecursoDiapositivaItem> =
        synchronized(stateLock) { recursosCache[recursosCacheKey(codigo, categoria)].orEmpty() }

    /**
     * Consulta `recursosDiapositivas` en el servidor y, si responde con una lista no vacía,
     * reemplaza el caché de esa clave y lo persiste en disco. Si falla, el llamador puede
     * seguir usando [recursosEnCache].
     */
    suspend fun refrescarRecursosDiapositivas(
        codigo: String?,
        categoria: String? = null
    ): Result<List<RecursoDiapositivaItem>> = withContext(ioDispatcher) {
        val key = recursosCacheKey(codigo, categoria)
        remote.fetchRecursosDiapositivas(codigo, categoria).onSuccess { items ->
            if (items.isNotEmpty()) {
                synchronized(stateLock) { recursosCache[key] = items }
                writeJson(recursosFile(key), recursosFileMutex, items)
            }
        }.onFailure { AppLog.warn("recursosDiapositivas ($key) falló: ${it.message}") }
    }

    /**
     * Devuelve los bytes de una imagen de [RecursoDiapositivaItem] (miniatura u original),
     * desde la caché en disco o descargándolos.
     */
    suspend fun descargarRecursosBytes(url: String): Result<ByteArray> =
        imageCache.getOrDownload(url) { remote.descargarBytes(it) }

    suspend fun isImageCached(url: String): Boolean = imageCache.isUpToDate(url)

    /** Guarda una imagen en la caché en disco; devuelve true si quedó disponible. */
    suspend fun cacheImage(url: String?): Boolean {
        val clean = url?.trim()?.takeIf { it.isNotBlank() } ?: return false
        return imageCache.getOrDownload(clean) { remote.descargarBytes(it) }.isSuccess
    }

    /**
     * Refresca los catálogos de recursos de [specs] y descarga una a una sus miniaturas y
     * fondos a la caché local para uso sin conexión. [onProgress] recibe (hechas, total).
     */
    suspend fun prefetchSlideResources(
        specs: List<SlideResourceSpec> = SlideResourceSpecs.ALL,
        onProgress: (listoAhora: Int, total: Int) -> Unit = { _, _ -> }
    ): Result<PrefetchSummary> = withContext(ioDispatcher) {
        // A concurrent prefetch fails immediately instead of queueing behind the running one.
        if (!prefetchMutex.tryLock()) {
            return@withContext Result.failure(IllegalStateException("Ya hay una descarga de fondos en curso"))
        }
        try {
            var catalogsUpdated = 0
            var catalogsFallback = 0
            val allResources = mutableListOf<RecursoDiapositivaItem>()
            for (spec in specs) {
                refrescarRecursosDiapositivas(spec.codigo, spec.categoria).fold(
                    onSuccess = { fresh ->
                        if (fresh.isNotEmpty()) catalogsUpdated++
                        allResources += fresh
                    },
                    onFailure = { error ->
                        if (error is CancellationException) throw error
                        catalogsFallback++
                        allResources += recursosEnCache(spec.codigo, spec.categoria)
                    }
                )
            }
            // URLs are trimmed and deduplicated across all specs, so an image shared by two
            // catalogs is fetched once. The total counts distinct URLs only.
            val urls = allResources
                .flatMap { listOfNotNull(it.effectiveThumbnail, it.effectiveFullUrl) }
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
            var downloaded = 0
            var alreadyCached = 0
            var failed = 0
            val total = urls.size
            // The initial (0, total) call always fires, even when total is 0, so the caller can
            // show progress before the first download.
            onProgress(0, total)
            urls.forEachIndexed { index, url ->
                when {
                    // Up-to-date images are counted separately and are not passed to
                    // getOrDownload.
                    imageCache.isUpToDate(url) -> alreadyCached++
                    imageCache.getOrDownload(url) { remote.descargarBytes(it) }.isSuccess -> {
                        downloaded++
                    }
                    else -> failed++
                }
                onProgress(index + 1, total)
            }
            val summary = PrefetchSummary(
                catalogsUpdated,
                catalogsFallback,
                downloaded,
                alreadyCached,
                failed
            )
            AppLog.info(
                "Prefetch fondos offline: catálogos=$catalogsUpdated ok / $catalogsFallback err, " +
                    "imágenes=$downloaded nuevas / $alreadyCached en caché / $failed error"
            )
            Result.success(summary)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.warn("Error durante descarga offline de fondos", e)
            Result.failure(e)
        } finally {
            prefetchMutex.unlock()
        }
    }
}
