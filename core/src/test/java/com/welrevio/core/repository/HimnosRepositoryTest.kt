/*
 * Exercises HimnosRepository end to end against FakeHimnario and a temporary storage folder. It
 * covers loading the catalog from disk and then from the server, error messages, recovery from
 * corrupt files, favorites, and the worship list with undo and persistence. It also covers
 * presentation generation, slide resource lists and the image cache. Each test builds repositories
 * with autoStart off and calls start() or loadLocalState() itself. A second repository opened on
 * the same folder checks what the first one persisted, and persistence is debounced, so tests
 * shorten the delay and poll with eventually.
 */
package com.welrevio.core.repository

import com.welrevio.core.FakeHimnario
import com.welrevio.core.FakeHimnario.Companion.PNG_BYTES
import com.welrevio.core.FakeHimnario.Companion.PPTX_BYTES
import com.welrevio.core.FakeHimnario.Companion.bytes
import com.welrevio.core.FakeHimnario.Companion.json
import com.welrevio.core.FakeHimnario.Companion.recursosJson
import com.welrevio.core.api.HimnoJson
import com.welrevio.core.api.HttpStatusException
import com.welrevio.core.api.InvalidPresentationException
import com.welrevio.core.api.SlideResourceSpecs
import com.welrevio.core.eventually
import com.welrevio.core.model.LiturgiaItem
import com.welrevio.core.model.SpecialSlides
import com.welrevio.core.storage.PrefetchSummary
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HimnosRepositoryTest {
    @TempDir
    lateinit var dir: File
    /**
     * Each test gets a fresh server, which close() shuts down afterwards. Some tests close it
     * early to simulate having no connection.
     */
    private val fake = FakeHimnario()

    @AfterEach
    fun close() = fake.close()

    private fun HimnosRepository.ids() = himnos.value.map { it.id }
    private fun HimnosRepository.himno(id: Int) = himnos.value.first { it.id == id }
    private fun HimnosRepository.culto() = listaCulto.value.map { it.id }

    @Test
    fun `start muestra la copia guardada y luego el catalogo del servidor ordenado`() = runBlocking {
        // The cache holds a hymn with id 0, which is expected to be dropped. Its old modification
        // time should become lastUpdatedMillis before the server answers.
        val cache = File(dir, "himnos_cache.json").apply {
            writeText("""[{"id": 7, "nombre": "Guardado"}, {"id": 0, "nombre": "Sin id"}]""")
            setLastModified(1_000L)
        }
        // The closed latch keeps the server from answering, so isReady can be observed while only
        // the disk copy is loaded.
        fake.gate = CountDownLatch(1)
        val repo = fake.repository(dir)
        val job = repo.start()
        withTimeout(5_000) { repo.isReady.first { it } }
        assertEquals(listOf(7), repo.ids())
        assertEquals(1_000L, repo.lastUpdatedMillis.value)

        // Opening the latch lets the catalog arrive. It should replace the cached list in id order
        // and be written back to the cache file.
        fake.gate!!.countDown()
        job.join()
        assertEquals(listOf(1, 3, 12), repo.ids())
        assertEquals(listOf(1, 3, 12), HimnoJson.parseList(cache.readText()).map { it.id })
        assertTrue(repo.lastUpdatedMillis.value!! > 1_000L)
        assertNull(repo.error.value)
        repo.shutdown()
    }

    @Test
    fun `una actualizacion fallida conserva el catalogo y explica el error`() = runBlocking {
        val repo = fake.repository(dir)
        repo.start().join()

        // A 503 must leave the previous catalog untouched, put the status into error and clear
        // isLoading.
        fake.himnos = { MockResponse().setResponseCode(503) }
        assertFalse(repo.refreshHimnosFromServer())
        assertEquals(listOf(1, 3, 12), repo.ids())
        assertTrue(repo.error.value!!.contains("HTTP 503"))
        assertFalse(repo.isLoading.value)

        // An empty array counts as an invalid catalog, and malformed JSON is expected to produce
        // the same message.
        fake.himnos = { json("[]") }
        assertFalse(repo.refreshHimnosFromServer())
        val invalido = repo.error.value!!
        assertTrue(invalido.contains("no es válido"))
        fake.himnos = { json("{roto") }
        assertFalse(repo.refreshHimnosFromServer())
        assertEquals(invalido, repo.error.value)

        // With the server shut down the request cannot connect, and this is reported with a
        // different message from HTTP or parse errors.
        fake.close()
        assertFalse(repo.refreshHimnosFromServer())
        assertTrue(repo.error.value!!.startsWith("Sin conexión"))
        assertEquals(listOf(1, 3, 12), repo.ids())
        repo.shutdown()
    }

    @Test
    fun `archivos corruptos se apartan y el repositorio arranca igual`() = runBlocking {
        // An unparseable cache and an empty favorites file should each be renamed aside with a
        // corrupt- suffix instead of stopping the load.
        File(dir, "himnos_cache.json").writeText("{roto")
        File(dir, "favoritos.json").writeText("")
        val repo = fake.repository(dir)
        repo.start().join()
        val nombres = dir.list()!!.toList()
        assertTrue(nombres.any { it.startsWith("himnos_cache.json.corrupt-") && it.endsWith(".bak") })
        assertTrue(nombres.any { it.startsWith("favoritos.json.corrupt-") })
        assertEquals(listOf(1, 3, 12), repo.ids())
        assertTrue(repo.favoritosIds.value.isEmpty())
        repo.shutdown()
    }

    @Test
    fun `favoritos se marcan y vuelven desde disco`() = runBlocking {
        // A 20 ms debounce keeps the wait for the saved file short.
        val repo = fake.repository(dir, debounceMs = 20)
        repo.start().join()
        repo.toggleFavorito(3)
        repo.toggleFavorito(12)
        // Toggling 12 a second time removes it, so only 3 is saved.
        repo.toggleFavorito(12)
        assertTrue(repo.himno(3).esFavorito)
        assertFalse(repo.himno(12).esFavorito)
        val archivo = File(dir, "favoritos.json")
        eventually { archivo.exists() && archivo.readText() == "[3]" }
        repo.shutdown()

        // loadLocalState alone is enough here. The catalog comes from the cache file the first
        // repository wrote, and the saved favorites set marks its hymns.
        val otra = fake.repository(dir)
        otra.loadLocalState()
        assertEquals(setOf(3), otra.favoritosIds.value)
        assertTrue(otra.himno(3).esFavorito)
        assertFalse(otra.himno(1).esFavorito)
    }

    @Test
    fun `lista de culto se edita, se deshace y vuelve desde disco`() = runBlocking {
        val repo = fake.repository(dir, debounceMs = 20)
        repo.start().join()
        val a = repo.agregarAListaCulto(repo.himno(1))
        val b = repo.agregarEspecialAListaCulto(SpecialSlides.ORACION)
        repo.agregarAListaCulto(repo.himno(12))

        // Removal returns the entry's former position (1) so it can be restored. Removing the same
        // instance again returns null, and restoring it twice is expected to insert it only once.
        val quitado = repo.removerDeListaCulto(b)!!
        assertEquals(1, quitado.index)
        assertEquals(listOf(1, 12), repo.culto())
        assertNull(repo.removerDeListaCulto(b))
        repo.restaurarEnListaCulto(quitado)
        repo.restaurarEnListaCulto(quitado)
        assertEquals(listOf(1, 900, 12), repo.culto())

        // Moving a to index 2 gives the order 900, 12, 1. The test expects the next call, with
        // index 1, to leave that order unchanged.
        repo.moverItemListaCulto(a, 2)
        assertEquals(listOf(900, 12, 1), repo.culto())
        repo.moverItemListaCulto(a, 1)
        assertEquals(listOf(900, 12, 1), repo.culto())

        // The stored encargado is expected to be trimmed with its leading title word replaced, and
        // the background id to be trimmed.
        repo.actualizarEncargado(b, "  Pastor Juan ")
        repo.seleccionarFondoEspecial(b, " oracion-2 ")
        val especial = repo.listaCulto.value.first() as LiturgiaItem.SpecialSlideItem
        assertEquals("Anciano Juan", especial.encargado)
        assertEquals("oracion-2", especial.fondo)

        // limpiarListaCulto returns the previous entries so the whole list can be put back.
        val previas = repo.limpiarListaCulto()
        assertTrue(repo.listaCulto.value.isEmpty())
        repo.restaurarListaCulto(previas)
        assertEquals(listOf(900, 12, 1), repo.culto())

        val archivo = File(dir, "lista_culto.json")
        eventually { archivo.exists() && archivo.readText().contains("oracion-2") }
        val guardadas = Gson().fromJson(archivo.readText(), Array<CultoEntry>::class.java)
        // Every entry is saved with instanceId 0. On reload each entry gets a new nonzero id,
        // distinct from the ones used before.
        assertEquals(listOf(0L, 0L, 0L), guardadas.map { it.instanceId })
        val antes = repo.listaCulto.value.map { it.instanceId }
        repo.shutdown()

        // The reloaded catalog holds only hymn 1, so hymn 12 keeps its place with a fallback title
        // built from its number.
        fake.himnos = { json("""[{"id": 1, "nombre": "Santo"}]""") }
        val otra = fake.repository(dir)
        otra.start().join()
        assertEquals(listOf(900, 12, 1), otra.culto())
        assertEquals("Himno #12", otra.listaCulto.value[1].title.substringAfter(". "))
        assertEquals("Anciano Juan", otra.listaCulto.value[0].encargado)
        val nuevas = otra.listaCulto.value.map { it.instanceId }
        assertEquals(3, nuevas.toSet().size)
        assertTrue(nuevas.none { it in antes || it == 0L })
        otra.shutdown()
    }

    @Test
    fun `generarPptx envia la lista al servidor y guarda el pptx`() = runBlocking {
        val repo = fake.repository(dir)
        repo.start().join()
        repo.agregarAListaCulto(repo.himno(3))
        val oracion = repo.agregarEspecialAListaCulto(SpecialSlides.ORACION)
        repo.agregarAListaCulto(repo.himno(1))
        repo.actualizarEncargado(oracion, "pastora Ana")
        repo.seleccionarFondoEspecial(oracion, "or-2")

        val destino = File(dir, "salida/culto.pptx")
        // The portada id is passed with surrounding spaces to check that it is trimmed.
        val archivo = repo.generarPptx(repo.listaCulto.value, destino, usuario = "Marta", selectedPortada = " p-1 ")
        assertEquals(destino, archivo.getOrThrow())
        assertArrayEquals(PPTX_BYTES, destino.readBytes())

        // datos lists the ids in order, with 900 for the prayer slide. Encargado and background
        // are keyed by the entry's position as a string. The trimmed portada id goes both into
        // fondos_especiales and into selectedPortada, and 16:9 is the ratio used when none is
        // given.
        val body = JsonParser.parseString(fake.pptxBodies.last()).asJsonObject
        assertEquals("[3,900,1]", body["datos"].toString())
        assertEquals("""{"1":"anciana Ana"}""", body["detalles_especiales"].toString())
        assertEquals("""{"1":"or-2","portada":"p-1"}""", body["fondos_especiales"].toString())
        assertEquals("p-1", body["selectedPortada"].asString)
        assertEquals("Marta", body["usuario"].asString)
        assertEquals("16:9", body["aspectRatio"].asString)
        repo.shutdown()
    }

    @Test
    fun `generarPptx falla sin dejar archivo`() = runBlocking {
        val repo = fake.repository(dir)
        repo.start().join()
        val destino = File(dir, "culto.pptx")
        // An empty list fails before any request is sent.
        assertTrue(repo.generarPptx(emptyList(), destino).isFailure)
        assertTrue(fake.pptxBodies.isEmpty())

        repo.agregarAListaCulto(repo.himno(1))
        fake.pptx = { MockResponse().setResponseCode(500).setBody("fallo") }
        val http = repo.generarPptx(repo.listaCulto.value, destino).exceptionOrNull()
        assertEquals(500, (http as HttpStatusException).code)

        // A 200 response with an HTML body is rejected as an invalid presentation. Neither the
        // target file nor a .part leftover may remain in the folder.
        fake.pptx = { json("<html>no</html>") }
        val html = repo.generarPptx(repo.listaCulto.value, destino).exceptionOrNull()
        assertInstanceOf(InvalidPresentationException::class.java, html)
        assertFalse(destino.exists())
        assertTrue(dir.list()!!.none { it.endsWith(".part") })
        repo.shutdown()
    }

    @Test
    fun `recursos se guardan por clave en memoria y en disco`() = runBlocking {
        // Resource responses are looked up by codigo, then by categoria, then by the empty string,
        // following the fake's order.
        fake.recursos["900"] = { recursosJson(fake, "900", "or-1", "or-2") }
        fake.recursos["Santa Cena"] = { recursosJson(fake, "Santa Cena", "nav") }
        fake.recursos[""] = { recursosJson(fake, "", "def") }
        val repo = fake.repository(dir)
        repo.loadLocalState()

        // The code is trimmed and the result is cached under it, not under the category. Asking
        // for the same category without a code therefore finds nothing.
        val oracion = repo.refrescarRecursosDiapositivas(" 900 ", "oracion").getOrThrow()
        assertEquals(listOf("or-1", "or-2"), oracion.map { it.safeId })
        assertEquals(oracion, repo.recursosEnCache("900"))
        assertTrue(repo.recursosEnCache(null, "oracion").isEmpty())
        // A blank code falls back to the category as the key; with no code and no category, the
        // default entry is used.
        repo.refrescarRecursosDiapositivas(" ", "Santa Cena").getOrThrow()
        assertEquals("nav", repo.recursosEnCache(null, "Santa Cena").single().safeId)
        repo.refrescarRecursosDiapositivas(null).getOrThrow()
        assertEquals("def", repo.recursosEnCache(null).single().safeId)

        // A failed refresh keeps the earlier list in memory and its file on disk, and a new
        // repository later loads that file.
        fake.recursos["900"] = { MockResponse().setResponseCode(500) }
        assertTrue(repo.refrescarRecursosDiapositivas("900").isFailure)
        assertEquals(oracion, repo.recursosEnCache("900"))
        assertTrue(File(dir, "recursos_diapositivas_900.json").isFile)
        repo.shutdown()

        val otra = fake.repository(dir)
        otra.loadLocalState()
        assertEquals(oracion, otra.recursosEnCache("900"))
        assertEquals("def", otra.recursosEnCache(null).single().safeId)
        assertEquals("nav", otra.recursosEnCache(null, "Santa Cena").single().safeId)
    }

    @Test
    fun `las imagenes se bajan una vez y luego salen del disco`() = runBlocking {
        fake.files["/img/a.png"] = { bytes(PNG_BYTES) }
        val repo = fake.repository(dir)
        repo.loadLocalState()
        // The version query tells downloads apart. v1 is fetched once, and the second call is
        // served from disk.
        val v1 = fake.url("/img/a.png?v=1")
        assertFalse(repo.isImageCached(v1))
        assertArrayEquals(PNG_BYTES, repo.descargarRecursosBytes(v1).getOrThrow())
        assertArrayEquals(PNG_BYTES, repo.descargarRecursosBytes(v1).getOrThrow())
        assertEquals(1, fake.hits("/img/a.png?v=1"))
        assertTrue(repo.isImageCached(v1))
        assertEquals(1, repo.cachedImageCount.value)

        // Fetching v2 with new bytes replaces the v1 entry, so the folder still holds a single
        // png.
        val nueva = PNG_BYTES + 9
        fake.files["/img/a.png"] = { bytes(nueva) }
        val v2 = fake.url("/img/a.png?v=2")
        assertArrayEquals(nueva, repo.descargarRecursosBytes(v2).getOrThrow())
        assertFalse(repo.isImageCached(v1))
        assertTrue(repo.isImageCached(v2))
        assertEquals(1, File(dir, "fondos_cache").list()!!.count { it.endsWith(".png") })

        // When the server fails for v3, the bytes already saved for that path are returned
        // instead.
        fake.files["/img/a.png"] = { MockResponse().setResponseCode(503) }
        assertArrayEquals(nueva, repo.descargarRecursosBytes(fake.url("/img/a.png?v=3")).getOrThrow())

        // An HTML body is refused by both the download and cacheImage, and so is a blank URL, so
        // the count stays at 1.
        fake.files["/img/b.png"] = { json("<!DOCTYPE html><html></html>") }
        val html = fake.url("/img/b.png?v=1")
        assertTrue(repo.descargarRecursosBytes(html).isFailure)
        assertFalse(repo.cacheImage(html))
        assertFalse(repo.cacheImage(" "))
        assertEquals(1, repo.cachedImageCount.value)
        repo.shutdown()

        val otra = fake.repository(dir)
        otra.loadLocalState()
        assertEquals(1, otra.cachedImageCount.value)
        assertTrue(otra.isImageCached(v2))
    }

    @Test
    fun `prefetch baja cada imagen distinta una vez e informa el avance`() = runBlocking {
        // Both specs list p1, and each item brings an original and a thumbnail, which gives four
        // distinct URLs. Progress is reported from 0 to 4 out of 4, and p1 is fetched only once.
        fake.recursos["portada"] = { recursosJson(fake, "portada", "p1") }
        fake.recursos["900"] = { recursosJson(fake, "900", "p1", "or") }
        for (nombre in listOf("p1", "p1-t", "or", "or-t")) fake.files["/img/$nombre.png"] = { bytes(PNG_BYTES) }
        val repo = fake.repository(dir)
        repo.loadLocalState()
        val specs = listOf(SlideResourceSpecs.PORTADA, SlideResourceSpecs.ORACION)

        val avance = mutableListOf<Pair<Int, Int>>()
        val resumen = repo.prefetchSlideResources(specs) { hechas, total -> avance += hechas to total }.getOrThrow()
        assertEquals(PrefetchSummary(2, 0, 4, 0, 0), resumen)
        assertEquals((0..4).map { it to 4 }, avance)
        assertEquals(1, fake.hits("/img/p1.png?v=1"))
        assertEquals(4, repo.cachedImageCount.value)

        // With the 900 list and or.png both failing, the expected summary moves one count from the
        // first field to the second. It also moves the four images from the third field to the
        // fourth, so the cached-or-downloaded total stays nonzero.
        fake.recursos["900"] = { MockResponse().setResponseCode(500) }
        fake.files["/img/or.png"] = { MockResponse().setResponseCode(500) }
        val otra = repo.prefetchSlideResources(specs).getOrThrow()
        assertEquals(PrefetchSummary(1, 1, 0, 4, 0), otra)
        assertNotEquals(0, otra.totalCachedOrDownloaded)
        repo.shutdown()
    }
}
