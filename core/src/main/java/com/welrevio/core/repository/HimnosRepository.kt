package com.welrevio.core.repository

import com.welrevio.core.api.ApiErrors
import com.welrevio.core.api.HimnoJson
import com.welrevio.core.api.HimnosApiClient
import com.welrevio.core.api.HimnosRemote
import com.welrevio.core.api.PresentacionRequest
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
import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fuente única de verdad del catálogo y del estado local de usuario (favoritos y lista de culto).
 *
 * - El catálogo se consulta por API remota; se conserva un respaldo local del catálogo
 *   (`himnos_cache.json`) para que la app pueda iniciar y mostrar datos recientes cuando el
 *   servidor no esté disponible.
 * - Las operaciones de archivo corren en [ioDispatcher]; las mutaciones de estado se serializan
 *   en secciones críticas cortas para evitar escrituras concurrentes y conservar cambios.
 */
class HimnosRepository(
    private val remote: HimnosRemote = HimnosApiClient(),
    storageDirectory: File? = null,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val persistDebounceMs: Long = 400L,
    autoStart: Boolean = true
) {
    /**
     * SupervisorJob keeps a failing child, such as one persistence collector, from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    internal val gson = Gson()
    /**
     * The counter is seeded from the clock, so ids start near the current time in milliseconds.
     * None of them is 0, the value used in persisted entries.
     */
    private val instanceCounter = AtomicLong(System.currentTimeMillis())

    // Serializa mutaciones del estado local; publicar dentro evita perder cambios concurrentes.
    private val stateLock = Any()
    private val refreshMutex = Mutex()
    internal val favoritosFileMutex = Mutex()
    internal val cultoFileMutex = Mutex()
    private val cacheFileMutex = Mutex()

    /**
     * The directory is created up front because every file below is resolved inside it.
     */
    private val storageDir: File = (storageDirectory ?: CelestePaths.defaultStorageDir()).also { it.mkdirs() }
    private val himnosCacheFile = File(storageDir, "himnos_cache.json")
    internal val favoritosFile = File(storageDir, "favoritos.json")
    internal val listaCultoFile = File(storageDir, "lista_culto.json")
    private val imageCache = SlideImageDiskCache(File(storageDir, CelestePaths.FONDOS_CACHE_DIR), ioDispatcher)
    private val prefetchMutex = Mutex()

    // Estado base privado; las vistas públicas se derivan del mismo para quedar sincronizadas.
    private val himnosRaw = MutableStateFlow<List<Himno>>(emptyList())
    private val _favoritosIds = MutableStateFlow<Set<Int>>(emptySet())
    val favoritosIds: StateFlow<Set<Int>> = _favoritosIds.asStateFlow()
    
    private val cultoEntries = MutableStateFlow<List<CultoEntry>>(emptyList())
    
    private val _himnos = MutableStateFlow<List<Himno>>(emptyList())
    val himnos: StateFlow<List<Himno>> = _himnos.asStateFlow()
    
    private val _listaCulto = MutableStateFlow<List<LiturgiaItem>>(emptyList())
    val listaCulto: StateFlow<List<LiturgiaItem>> = _listaCulto.asStateFlow()

    // Estado de red y sincronización.
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()          // hay una actualización remota en curso
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()                  // último error amigable (null si todo bien)
    private val _lastUpdatedMillis = MutableStateFlow<Long?>(null)
    val lastUpdatedMillis: StateFlow<Long?> = _lastUpdatedMillis.asStateFlow()
    /** True once the IO-thread loader has read persisted state into the public flows. */
    private val _isReady = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = _isReady.asStateFlow()              // estado local ya restaurado desde disco

    // Recursos por himno: caché en memoria + archivo por código + rehidratación en segundo plano.
    private val recursosCache = sortedMapOf<String, List<RecursoDiapositivaItem>>()
    private val recursosFileMutex = Mutex()

    init {
        // El directorio de logs vive bajo la misma raíz que el resto del estado.
        AppLog.init(File(storageDir, "logs"))
        // With autoStart false, nothing is loaded or written until start() or loadLocalState() is
        // called.
        if (autoStart) start()
    }

    /** Ruta real del directorio de estado de esta instancia. */
    val storageDirectory: File get() = storageDir
    val cachedImageCount: StateFlow<Int> = imageCache.cachedCount

    /**
     * Pone a caminar la sincronización sin bloquear a quien la invoca.
     * El consumidor observa [isLoading], [isReady] y el catálogo.
     */
    fun start(): Job = scope.launch {
        // Order matters. The disk state is restored before the debounced writers start, so their
        // first write is the restored state, not the empty initial lists. The remote refresh runs
        // last and replaces the cached catalogue when it succeeds.
        loadLocalState()
        startPersistence()
        refreshHimnosFromServer()
    }

    /** Identificador único para entradas de la lista de culto (instancias distintas del mismo himno). */
    fun nextInstanceId(): Long = instanceCounter.incrementAndGet()

    /**
     * Consulta el catálogo por API, reconcilia favoritos y reemite el estado público.
     * Devuelve `true` si hubo datos frescos (y se persistió el respaldo), `false` si fue un
     * no-op (ya hay una actualización en curso → [isLoading] ya es `true`) o la falla se expuso en [error].
     */
    suspend fun refreshHimnosFromServer(): Boolean = withContext(ioDispatcher) {
        // A second concurrent refresh returns false right away instead of waiting. tryLock returns
        // before the try block, so unlock in finally only runs for the caller that holds the lock.
        if (!refreshMutex.tryLock()) return@withContext false
        try {
            _isLoading.value = true
            _error.value = null
            remote.fetchHimnos().fold(
                onSuccess = { himnosRemotos ->
                    // El orden se computa una sola vez fuera del lock; ambas proyecciones se
                    // publican dentro del mismo bloque sincronizado.
                    val sorted = himnosRemotos.sortedWith(RefreshIdComparator())
                    synchronized(stateLock) {
                        // The raw catalogue and both projections change under one lock, so readers
                        // never see a catalogue that disagrees with listaCulto or favoritos.
                        himnosRaw.value = sorted
                        publishHimnosLocked()
                        // La lista de culto depende del catálogo.
                        publishCultoLocked()
                    }
                    // El respaldo escribe fuera de la sección crítica (ya tenemos la lista final).
                    writeJson(himnosCacheFile, cacheFileMutex, sorted)
                    _lastUpdatedMillis.value = System.currentTimeMillis()
                    AppLog.info("Catálogo actualizado: ${sorted.size} himnos")
                    true
                },
                onFailure = { failure ->
                    // El catálogo previo se conserva; solo se expone un aviso amigable.
                    AppLog.warn("No se pudo actualizar el catálogo", failure)
                    _error.value = ApiErrors.friendlyMessage(failure)
                    false
                }
            )
        } finally {
            // isLoading is cleared before unlock. A refresh that gets the lock next sets it again
            // on its own.
            _isLoading.value = false
            refreshMutex.unlock()
        }
    }

    /** Agrega o quita un himno de favoritos. */
    fun toggleFavorito(himnoId: Int) {
        synchronized(stateLock) {
            val actuales = _favoritosIds.value
            // Toggling flips membership. The set is replaced, not mutated, so the StateFlow emits.
            _favoritosIds.value = if (himnoId in actuales) actuales - himnoId else actuales + himnoId
            publishHimnosLocked()
        }
    }

    /** Agrega una copia del himno a la lista de culto (los repetidos son intencionales).
     *  Publica [listaCulto] inmediatamente, sin esperar el debounce de persistencia a disco. */
    fun agregarAListaCulto(himno: Himno): Long =
        addEntry(CultoEntry(instanceId = nextInstanceId(), isSpecial = false, id = himno.id))

    /** Agrega una diapositiva especial (bienvenida, cierre, etc.) a la lista de culto. */
    fun agregarEspecialAListaCulto(specialSlide: SpecialSlide): Long =
        addEntry(CultoEntry(instanceId = nextInstanceId(), isSpecial = true, id = specialSlide.id))
    private fun addEntry(entry: CultoEntry): Long {
        synchronized(stateLock) {
            val actuales = cultoEntries.value
            val nuevos = actuales + entry
            if (nuevos !== actuales) {
                cultoEntries.value = nuevos
                publishCultoLocked()
            }
        }
        return entry.instanceId
    }


    /**
     * Quita una entrada por su identidad (mismo criterio que [moverItemListaCulto]: el
     * [CultoEntry.instanceId], jamás el himno). Devuelve cuál era y su posición para poder
     * deshacer la acción. Publica [listaCulto] inmediatamente.
     */
    fun removerDeListaCulto(instanceId: Long): RemovedCultoEntry? {
        // Assigned inside the lock and returned after it is released. It stays null when the id is
        // not found.
        var removido: RemovedCultoEntry? = null
        synchronized(stateLock) {
            val actuales = cultoEntries.value
            // Identity is instanceId, so with repeated hymns only the chosen copy is removed.
            val index = actuales.indexOfFirst { it.instanceId == instanceId }
            val nuevos = if (index < 0) actuales else {
                removido = RemovedCultoEntry(index, actuales[index])
                actuales.toMutableList().also { it.removeAt(index) }
            }
            if (nuevos !== actuales) {
                cultoEntries.value = nuevos
                publishCultoLocked()
            }
        }
        return removido
    }

    /**
     * Devuelve una entrada a su posición original. Si entretanto ya existe, deja la lista
     * intacta: restaurar nunca debe volver a duplicar el himno.
     */
    fun restaurarEnListaCulto(removed: RemovedCultoEntry) {
        synchronized(stateLock) {
            val actuales = cultoEntries.value
            val nuevos = if (actuales.any { it.instanceId == removed.entry.instanceId }) {
                actuales
            } else {
                actuales.toMutableList().also {
                    // coerceIn keeps the index valid if the list shrank after the removal. An
                    // entry taken from index 4 of a list that now has 2 items goes back at index
                    // 2, the end.
                    it.add(removed.index.coerceIn(0, it.size), removed.entry)
                }
            }
            if (nuevos !== actuales) {
                cultoEntries.value = nuevos
                publishCultoLocked()
            }
        }
    }

    /**
     * Desplaza una entrada por su identidad (el himno ya no determina posición: admite repetidos).
     *
     * @param offset desplazamiento de posiciones; si el destino queda fuera de la lista es no-op.
     */
    fun moverItemListaCulto(instanceId: Long, offset: Int) {
        synchronized(stateLock) {
            val actuales = cultoEntries.value
            val index = actuales.indexOfFirst { it.instanceId == instanceId }
            // target is the final index after the move. removeAt shifts later items left, and add
            // then puts the entry back at target. With [A,B,C,D], moving A by +2 gives [B,C,A,D].
            // Moving A by -1 gives target -1, which is out of range, so nothing happens.
            val target = index + offset

            // index < 0 means the instanceId is not in the list. Equal index and target would only
            // rebuild the same order.
            val nuevos = if (index >= 0 && target >= 0 && target < actuales.size && index != target) {
                actuales.toMutableList().apply {
                    add(target, removeAt(index))
                }
            } else {
                actuales
            }

            if (nuevos !== actuales) {
                cultoEntries.value = nuevos
                publishCultoLocked()
            }
        }
    }

    /** Asigna o limpia el encargado opcional de una diapositiva; no filtra, reordena ni recarga himnos. */
    fun actualizarEncargado(instanceId: Long, encargado: String?) {
        // The name is sanitized before the lock is taken, so the lock is not held while it runs.
        val limpio = TerminologySanitizer.sanitizeEncargado(encargado)
        synchronized(stateLock) {
            val actuales = cultoEntries.value
            val nuevos = actuales.map { entry ->
                if (entry.instanceId == instanceId && entry.encargado != limpio) {
                    entry.copy(encargado = limpio)
                } else {
                    entry
                }
            }
            if (nuevos !== actuales) {
                cultoEntries.value = nuevos
                publishCultoLocked()
            }
        }
    }

    /**
     * Selecciona — o revierte a automático con null — el fondo de UNA especial por su
     * identidad (`instanceId`), sin tocar ningún otro dato: ni orden, ni encargado, ni
     * los fondos de las demás entradas. Misma garantía de no-mutación que el encargado.
     */
    fun seleccionarFondoEspecial(instanceId: Long, fondoId: String?) {
        // Blank or whitespace-only ids become null, which means automatic background.
        val limpio = fondoId?.trim()?.takeIf { it.isNotBlank() }
        synchronized(stateLock) {
            val actuales = cultoEntries.value
            val nuevos = actuales.map { entry ->
                if (entry.instanceId == instanceId && entry.fondo != limpio) entry.copy(fondo = limpio) else entry
            }
            if (nuevos !== actuales) {
                cultoEntries.value = nuevos
                publishCultoLocked()
            }
        }
    }

    /**
     * Vacía la lista de culto y devuelve sus entradas anteriores para poder deshacer la acción
     * con [restaurarListaCulto].
     */
    fun limpiarListaCulto(): List<CultoEntry> = synchronized(stateLock) {
        val actuales = cultoEntries.value
        val nuevos = emptyList<CultoEntry>()
        if (nuevos !== actuales) {
            cultoEntries.value = nuevos
            publishCultoLocked()
        }
        // The previous list is returned unchanged so the caller can hand it to
        // restaurarListaCulto.
        actuales
    }

    /**
     * Reemplaza la lista de culto por las entradas dadas, por ejemplo las devueltas por
     * [limpiarListaCulto].
     */
    fun restaurarListaCulto(entries: List<CultoEntry>) {
        synchronized(stateLock) {
            val actuales = cultoEntries.value
            // This replaces the list as given. Entries keep their instanceIds, so ids held by the
            // caller for undo stay valid.
            if (entries !== actuales) {
                cultoEntries.value = entries
                publishCultoLocked()
            }
        }
    }

    /** Aplica una transformación a la lista de entradas y repropaga el estado resuelto. */
    private inline fun mutateCulto(transform: (List<CultoEntry>) -> List<CultoEntry>) {
        synchronized(stateLock) {
            val actuales = cultoEntries.value
            val nuevos = transform(actuales)
            if (nuevos !== actuales) {
                cultoEntries.value = nuevos
                publishCultoLocked()
            }
        }
    }

    /** Proyecta el catálogo con favoritos. Debe invocarse dentro de [stateLock]. */
    private fun publishHimnosLocked() {
        val favoritos = _favoritosIds.value
        _himnos.value = himnosRaw.value.map { himno ->
            val esFavorito = himno.id in favoritos
            // An unchanged hymn is reused, so only entries whose flag changed get new objects.
            if (himno.esFavorito == esFavorito) himno else himno.copy(esFavorito = esFavorito)
        }
    }

    /**
     * Proyecta entradas persistidas contra el catálogo actual sin duplicar datos ni mutar el cache.
     *
     * Debe invocarse dentro de [stateLock].
     */
    private fun publishCultoLocked() {
        // With duplicate ids in the catalogue, associateBy keeps the last one.
        val catalogo = himnosRaw.value.associateBy { it.id }
        _listaCulto.value = cultoEntries.value.mapNotNull { entry ->
            if (entry.isSpecial) {
                // A special entry whose id SpecialSlides no longer knows is left out of
                // listaCulto. It stays in cultoEntries and is still persisted.
                val specialSlide = SpecialSlides.findById(entry.id)
                if (specialSlide != null) {
                    LiturgiaItem.SpecialSlideItem(entry.instanceId, specialSlide, entry.encargado, entry.fondo)
                } else {
                    null
                }
            } else {
                // A hymn missing from the catalogue still shows, with a placeholder name. Id 42
                // becomes "Himno #42". The entry keeps its place in the list.
                val himno = catalogo[entry.id]
                    ?: Himno(entry.id, "Himno #${entry.id}")
                LiturgiaItem.HimnoItem(entry.instanceId, himno, entry.encargado)
            }
        }
    }

    /** Lee el catálogo local; null si no existe, está vacío o está corrupto. */
    private fun readHimnosCache(): List<Himno>? {
        if (!himnosCacheFile.exists()) return null
        return try {
            // A file that parses to an empty list is treated as absent, but it is not quarantined.
            // Only a parse failure moves the file aside.
            HimnoJson.parseList(himnosCacheFile.readText()).takeIf { it.isNotEmpty() }
        } catch (exception: Exception) {
            val copy = AtomicFiles.quarantine(himnosCacheFile)
            AppLog.error("Caché de himnos corrupta; respaldada como ${copy?.name}", exception)
            null
        }
    }

    /** Restaura catálogo y estado de usuario antes de declarar listo el repositorio. */
    internal suspend fun loadLocalState() = withContext(ioDispatcher) {
        imageCache.loadIndex()
        // All disk reads happen before stateLock is taken, so the lock is held only for in-memory
        // updates.
        val local = readJson<Set<Int>>(favoritosFile, FavsTypeToken().type)
        val catalogoCache = readHimnosCache()
        // Entries with id <= 0 or no nombre are dropped before they can reach the catalogue.
        val himnos = catalogoCache?.filter { it.id > 0 && it.nombre != null }
        val culto = readJson<List<CultoEntry>>(listaCultoFile, SavedCultoTypeToken().type)

        // La clave es la parte con la que se nombraron los archivos (sin su extensión), que ya es la
        // de [recursosCacheKey]; se almacena tal cual.
        val recursosEnDisco = storageDir.listFiles()
            ?.filter { it.name.startsWith("recursos_diapositivas_") && it.name.endsWith(".json") }
            ?.mapNotNull { file ->
                val key = file.name.removePrefix("recursos_diapositivas_").removeSuffix(".json")
                val items = readJson<List<RecursoDiapositivaItem>>(file, RecursosTypeToken().type)
                if (items.isNullOrEmpty()) null else key to items
            }
            .orEmpty()

        synchronized(stateLock) {
            // This takes the union with favorites toggled in memory while the disk was being read,
            // so additions made before loading finished are kept.
            if (local != null) _favoritosIds.value = local + _favoritosIds.value
            // Conserva una actualización remota ganadora si ella terminó mientras se leía el disco.
            if (himnos != null && himnosRaw.value.isEmpty()) {
                // The flag is reset because esFavorito is recomputed from _favoritosIds in
                // publishHimnosLocked. A stale value in the cache file must not survive.
                himnosRaw.value = himnos.map { it.copy(esFavorito = false) }.sortedWith(LoadLocalIdComparator())
            }
            if (culto != null) {
                // Se descartan entradas sin himno válido, se limpian encargado y fondo en blanco
                // y cada entrada recibe un instanceId nuevo.
                cultoEntries.value = culto.filter { it.isSpecial || it.id > 0 }.map { item ->
                    item.copy(
                        instanceId = nextInstanceId(),
                        encargado = item.encargado?.trim()?.takeIf { it.isNotBlank() },
                        fondo = item.fondo?.trim()?.takeIf { it.isNotBlank() }
                    )
                } + cultoEntries.value
            }
            // Solo completa: si ya llegó algún recurso servido por otra vía durante esta pasada, manda.
            for ((key, items) in recursosEnDisco) {
                // putIfAbsent lets a value already fetched by refrescarRecursosDiapositivas win
                // over the older copy on disk.
                recursosCache.putIfAbsent(key, items)
            }
            publishHimnosLocked()
            publishCultoLocked()
        }
        // La última actualización de un catálogo recuperado del disco es su modificación.
        if (himnosCacheFile.exists() && himnos != null) _lastUpdatedMillis.value = himnosCacheFile.lastModified()
        // isReady is set only after the state has been published. flush checks this flag to refuse
        // writing before loading completes.
        _isReady.value = true
    }

    /** Persiste favoritos y lista de culto con debounce. */
    @OptIn(FlowPreview::class)
    private fun startPersistence() {
        scope.launch {
            // A StateFlow emits its current value to a new collector, so the loaded state is
            // written back once after the debounce. Only the last value within persistDebounceMs
            // of a burst of changes reaches disk.
            _favoritosIds.debounce(persistDebounceMs).collect(FavoritosCollector(this@HimnosRepository))
        }
        scope.launch {
            cultoEntries.debounce(persistDebounceMs).collect(CultoCollector(this@HimnosRepository))
        }
    }

    /** Escribe de inmediato favoritos y lista de culto a disco. */
    suspend fun flush() {
        if (!_isReady.value) return  // no pisar archivos con estado vacío si el repositorio no cargó

        // Entradas de culto persistidas SIN instanceId (se regenera al siguiente arranque).
        writeJson(favoritosFile, favoritosFileMutex, _favoritosIds.value)
        val culto = cultoEntries.value.map { it.copy(instanceId = 0L) }
        writeJson(listaCultoFile, cultoFileMutex, culto)
    }

    /**
     * Cierre síncrono para puntos de salida que no pueden esperar una cadena asíncrona.
     * El tiempo de espera evita que un almacenamiento bloqueado impida cerrar la aplicación.
     */
    fun shutdown() {
        try {
            // runBlocking blocks the calling thread for at most 3000 ms. On timeout the flush is
            // cancelled, so a write may not happen. Exceptions thrown inside are logged rather
            // than propagated.
            runBlocking { withTimeoutOrNull(3_000) { flush() } }
        } catch (exception: Exception) {
            AppLog.error("Error al guardar durante el cierre", exception)
        } finally {
            // Cancelling the scope stops the debounced collectors and any pending refresh. A later
            // start() on this instance launches nothing.
            scope.cancel()
        }
    }

    private suspend fun writeJson(file: File, mutex: Mutex, value: Any?): Unit = withContext(ioDispatcher) {
        // El mutex cubre también el reemplazo atómico, no solo la escritura del temporal.
        mutex.withLock { AtomicFiles.writeText(file, gson.toJson(value)) }
    }

    /** Un archivo corrupto se respalda en el momento de leerlo y se trata como ausente. */
    private inline fun <reified T> readJson(file: File, type: Type): T? {
        if (!file.exists()) return null
        return try {
            // Gson returns null for an empty file. Throwing here sends that case through the same
            // quarantine path as malformed JSON.
            gson.fromJson<T>(file.readText(), type) ?: throw IllegalStateException("JSON vacío")
        } catch (exception: Exception) {
            val copy = AtomicFiles.quarantine(file)
            AppLog.error("Archivo corrupto ${file.name}; respaldado como ${copy?.name}", exception)
            null
        }
    }

    /**
     * Compone la liturgia a `.pptx` sobre el `targetFile` provisto por la capa UI, fuera del
     * hilo principal. Devuelve [Result] con el archivo generado o el error.
     *
     * [selectedPortada] es el código de la portada elegida por el usuario (null si no hay ninguna).
     */
    suspend fun generarPptx(
        items: List<LiturgiaItem>,
        targetFile: File,
        aspectRatio: String = "16:9",
        usuario: String = "Invitado",
        selectedPortada: String? = null
    ): Result<File> {
        // An empty list fails here, before any request is built, so the remote is never called
        // with zero slides.
        if (items.isEmpty()) {
            return Result.failure(IllegalArgumentException("La lista de liturgia está vacía"))
        }

        // Ids are sent in list order, and a repeated id is kept, so the same hymn can appear
        // twice.
        val datos = items.map { it.id }
        // Keys are the item's position as a string, not its id; an encargado on the third item
        // goes under "2".
        val detalles = items.mapIndexedNotNull { index, item ->
            val encargado = TerminologySanitizer.sanitizeEncargado(item.encargado)
            // Items whose sanitized encargado is null or blank get no entry.
            encargado?.takeIf { it.isNotBlank() }?.let { index.toString() to it }
        }.toMap()

        val portadaNormalizada = selectedPortada?.trim()?.takeIf { it.isNotBlank() }
        val fondoEspecial = items.mapIndexedNotNull { index, item ->
            val fondo = (item as? LiturgiaItem.SpecialSlideItem)?.fondo?.trim()
            if (fondo.isNullOrBlank()) null else index.toString() to fondo
        }.toMap()
        // "portada" sits in the same map as the index keys; those keys are only digits, so it
        // never overwrites one.
        val fondoEspecialConPortada = if (portadaNormalizada == null) {
            fondoEspecial
        } else {
            fondoEspecial + ("portada" to portadaNormalizada)
        }

        // Empty maps are sent as null, never as empty objects.
        val request = PresentacionRequest(
            datos = datos,
            aspectRatio = aspectRatio,
            selectedBackground = null,
            numerarPaginas = false,
            bold = true,
            italics = false,
            underline = false,
            uppercase = false,
            uppercaseTitle = false,
            titleCase = false,
            fontColor = "00",
            textShadow = false,
            fontName = "Liberation Sans",
            detallesEspeciales = detalles.takeIf { it.isNotEmpty() },
            fondosEspeciales = fondoEspecialConPortada.takeIf { it.isNotEmpty() },
            selectedPortada = portadaNormalizada,
            perfil = "estandar",
            formato = "pptx",
            usuario = usuario.ifBlank { "Invitado" },
        )

        // The failure is logged and still returned, so callers must handle it.
        return remote.generarPresentacionPptx(request, targetFile).onFailure { error ->
            AppLog.warn("Falló la generación del PPTX", error)
        }
    }

    // ── Recursos de diapositivas por himno ────────────────────────────────────────────────────
    // Estos recursos se guardan en memoria y en disco y se refrescan en segundo plano; la
    // diapositiva usa lo ya descargado al instante.

    /**
     * Clave de caché: el código recortado; si falta, la categoría; si falta, "default". Se sanea
     * igual que el nombre de su archivo, para que la caché restaurada del disco use la misma clave.
     */
    private fun recursosCacheKey(codigo: String?, categoria: String?): String =
        (codigo?.trim()?.takeIf { it.isNotBlank() } ?: categoria?.trim()?.takeIf { it.isNotBlank() } ?: "default")
            .replace(Regex("""[^a-zA-Z0-9_-]"""), "_")

    /** Archivo por clave de acceso, saneado para que sea un nombre de archivo válido. */
    private fun recursosFile(key: String): File {
        // Every character outside letters, digits, '_' and '-' becomes '_'. "H 12/a" is stored as
        // recursos_diapositivas_H_12_a.json.
        val safe = key.replace(Regex("""[^a-zA-Z0-9_-]"""), "_")
        return File(storageDir, "recursos_diapositivas_$safe.json")
    }

    /**
     * Recursos YA descargados para [codigo], instantáneos y sin red. Vacío si aún no se han pedido.
     */
    fun recursosEnCache(codigo: String?, categoria: String? = null): List<RecursoDiapositivaItem> =
        synchronized(stateLock) { recursosCache[recursosCacheKey(codigo, categoria)] }.orEmpty()

    /**
     * Descarga y refresca los recursos para la clave indicada; deja el resultado en caché y
     * disco para que la diapositiva lo aplique al instante cuando lo necesite.
     * Un fallo no toca lo ya descargado y se queda en log.
     */
    suspend fun refrescarRecursosDiapositivas(
        codigo: String?,
        categoria: String? = null
    ): Result<List<RecursoDiapositivaItem>> = withContext(ioDispatcher) {
        // The key is built from the trimmed codigo, then from categoria, then falls back to
        // "default". Codigo " 12 " gives "12". Blank codigo with categoria "Navidad" gives
        // "Navidad".
        val key = recursosCacheKey(codigo, categoria)
        remote.fetchRecursosDiapositivas(codigo, categoria).also { resultado ->
            resultado.onSuccess { items ->
                if (items.isNotEmpty()) {
                    // The memory cache is updated before the file, so recursosEnCache sees new
                    // items even if the write is still pending or fails.
                    synchronized(stateLock) { recursosCache[key] = items }
                    writeJson(recursosFile(key), recursosFileMutex, items)
                }
            }
            resultado.onFailure { error -> AppLog.warn("recursosDiapositivas ($key) falló: ${error.message}") }
        }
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
