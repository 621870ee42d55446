/*
 * Drives the library end to end from the command line. It picks and migrates the data folder,
 * takes the instance lock, loads the repository, then searches, edits the service list, prefetches
 * backgrounds and writes a presentation. Migration runs before the lock and repository use the
 * folder, and the repository is shut down before the lock is released. Usage and lock problems end
 * the process with codes 2 and 1, while load, prefetch and presentation failures are only printed.
 */
package com.welrevio.example

import com.welrevio.core.api.HimnosApiClient
import com.welrevio.core.api.SlideResourceSpecs
import com.welrevio.core.model.SpecialSlides
import com.welrevio.core.repository.HimnosRepository
import com.welrevio.core.search.HimnoSearchIndex
import com.welrevio.core.storage.CelestePaths
import com.welrevio.core.storage.InstanceLockResult
import com.welrevio.core.storage.SingleInstanceLock
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Arranque de la biblioteca tal como lo hace el programa: carpeta de datos, lock de instancia,
 * repositorio, búsqueda, lista de culto, descarga de fondos y presentación.
 *
 * Argumentos: BASE_URL DATA_DIR OUT.pptx QUERY (DATA_DIR `-` usa la carpeta por defecto).
 */
fun main(args: Array<String>): Unit = runBlocking {
    if (args.size < 4) {
        println("Uso: BASE_URL DATA_DIR OUT.pptx QUERY")
        exitProcess(2)
    }
    // Destructuring reads the first four arguments, so any extra ones are ignored.
    val (baseUrl, dataArg, outArg, query) = args
    // With "-" the default folder is used, which is app/data in portable mode; any other value is
    // taken as a path as given.
    val dataDir = if (dataArg == "-") CelestePaths.defaultStorageDir() else File(dataArg)

    CelestePaths.migrateLegacyDataIfEmpty(dataDir)
    // The when covers all three results. Only Acquired continues, and its handle is kept until
    // lock.close() at the end.
    val lock = when (val result = SingleInstanceLock.acquire(dataDir)) {
        is InstanceLockResult.Acquired -> result
        InstanceLockResult.AlreadyRunning -> {
            println("Celeste ya está abierto con la carpeta ${dataDir.absolutePath}")
            exitProcess(1)
        }
        is InstanceLockResult.StorageError -> {
            println("No se pudo usar la carpeta ${result.directory.absolutePath}: ${result.cause.message}")
            exitProcess(1)
        }
    }

    // With autoStart off, start() is called here and joined, so the values printed next come after
    // loading has finished; a load error is printed as a warning and the run goes on.
    val repo = HimnosRepository(HimnosApiClient(baseUrl), dataDir, autoStart = false)
    repo.start().join()
    println("Himnos: ${repo.himnos.value.size}")
    repo.error.value?.let { println("Aviso: $it") }
    println("Favoritos: ${repo.favoritosIds.value.sorted()}")
    println("Lista de culto: ${repo.listaCulto.value.map { item -> item.title + (item.encargado?.let { " ($it)" } ?: "") }}")

    val hits = HimnoSearchIndex(repo.himnos.value).search(query)
    println("Búsqueda \"$query\": ${hits.size}")
    hits.forEach { println("  ${it.himno.tituloCompleto} [${it.kind}]" + (it.snippet?.let { s -> " «$s»" } ?: "")) }
    // Only the first hit is used. toggleFavorito runs only while that id is missing from
    // favoritosIds.
    hits.firstOrNull()?.himno?.let { himno ->
        repo.agregarAListaCulto(himno)
        if (himno.id !in repo.favoritosIds.value) repo.toggleFavorito(himno.id)
    }
    // agregarEspecialAListaCulto returns the item that actualizarEncargado takes, so the prayer
    // slide gets its person in one step.
    repo.actualizarEncargado(repo.agregarEspecialAListaCulto(SpecialSlides.ORACION), "Pastor Juan")

    // The callback receives done and total counts. Because the outcome is a Result, a failure is
    // printed rather than thrown.
    val resumen = repo.prefetchSlideResources { hechas, total -> println("Fondos: $hechas/$total") }
    println("Prefetch: ${resumen.getOrNull() ?: resumen.exceptionOrNull()}")

    // The first cached cover background, if any, is passed as selectedPortada; with none cached,
    // null is passed.
    val portada = repo.recursosEnCache(SlideResourceSpecs.PORTADA.codigo).firstOrNull()?.safeId
    val pptx = repo.generarPptx(repo.listaCulto.value, File(outArg), selectedPortada = portada)
    println("Presentación: ${pptx.getOrNull()?.absolutePath ?: pptx.exceptionOrNull()}")

    repo.shutdown()
    lock.close()
    // Los hilos del despachador de OkHttp esperan un minuto antes de terminar; el ejemplo no.
    exitProcess(0)
}
