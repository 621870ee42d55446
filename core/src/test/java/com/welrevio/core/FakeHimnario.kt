/*
 * Stands in for the hymn server in tests. It is a MockWebServer on the loopback interface whose
 * dispatcher routes each request by path to a response supplier held in a field. Tests replace
 * those suppliers or map entries before or between calls, and the dispatcher runs them for each
 * request. It also logs every path with its query and every presentation body so tests can assert
 * on them later. An optional latch holds catalog requests, so a test can see the repository's
 * state before the server answers.
 */
package com.welrevio.core

import com.welrevio.core.api.HimnosApiClient
import com.welrevio.core.repository.HimnosRepository
import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** Servidor de himnos de prueba sobre MockWebServer: cada ruta responde lo que el test fija. */
class FakeHimnario : AutoCloseable {
    private val server = MockWebServer()
    /**
     * These suppliers are volatile because tests reassign them while the dispatcher thread reads
     * them. Calling the supplier on each request gives every response a fresh MockResponse.
     */
    @Volatile var himnos: () -> MockResponse = { json(HIMNOS_JSON) }
    @Volatile var pptx: () -> MockResponse = { bytes(PPTX_BYTES) }
    /** Respuesta de recursos por `codigo`, si falta por `categoria`, si falta por "". */
    val recursos = ConcurrentHashMap<String, () -> MockResponse>()
    /** Respuesta por ruta sin query (imágenes). */
    val files = ConcurrentHashMap<String, () -> MockResponse>()
    /** Peticiones recibidas, ruta con query. */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * UTF-8 bodies posted to the presentation route, in arrival order.
     */
    val pptxBodies = CopyOnWriteArrayList<String>()
    /** Si no es null, /himnosapi espera a que se abra. */
    @Volatile var gate: CountDownLatch? = null

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // The path is recorded before routing, so requests that end in 404 are counted
                // too.
                requests += request.path!!
                // Routing uses the encoded path without its query. On the catalog route, a set
                // gate blocks the dispatcher for up to 10 seconds, and the catalog supplier runs
                // whether the latch opened or timed out. Resource keys and file paths that have no
                // entry get a 404.
                return when (url.encodedPath) {
                    "/himnosapi" -> gate?.await(10, TimeUnit.SECONDS).let { himnos() }
                    "/api/v1/recursos-diapositivas" ->
                        recursos[url.queryParameter("codigo") ?: url.queryParameter("categoria") ?: ""]?.invoke()
                            ?: MockResponse().setResponseCode(404)
                    "/generar/generarPptxDescarga" -> request.body.readUtf8().let { pptxBodies += it; pptx() }
                    else -> files[url.encodedPath]?.invoke() ?: MockResponse().setResponseCode(404)
                }
            }
        }
        // Port 0 lets the system pick a free port for each instance.
        server.start(InetAddress.getLoopbackAddress(), 0)
    }

    val baseUrl: String get() = server.url("/").toString()

    fun url(path: String): String = server.url(path).toString()

    /**
     * This counts exact matches on path plus query, so ?v=1 and ?v=2 of the same image are counted
     * separately.
     */
    fun hits(pathAndQuery: String): Int = requests.count { it == pathAndQuery }

    /**
     * With autoStart = false, loading is left to the test, which calls start() or loadLocalState()
     * itself.
     */
    fun repository(dir: File, debounceMs: Long = 400L) =
        HimnosRepository(HimnosApiClient(baseUrl), dir, persistDebounceMs = debounceMs, autoStart = false)

    override fun close() = server.shutdown()

    companion object {
        // The ids are out of order (3, 1, 12) so tests can see the repository sort them. Only hymn
        // 12 has a second sheet, which lets lyrics search span sheets.
        const val HIMNOS_JSON = """[
            {"id": 3, "nombre": "Cuán grande es Él", "hoja1": "Señor mi Dios\nal contemplar los cielos"},
            {"id": 1, "nombre": "Santo, santo, santo", "hoja1": "Santo, santo, santo\nSeñor omnipotente"},
            {"id": 12, "nombre": "Castillo fuerte", "hoja1": "Castillo fuerte es nuestro Dios", "hoja2": "Defensa y buen escudo"}
        ]"""
        // Default body of the presentation route; tests compare saved files against it byte for
        // byte.
        val PPTX_BYTES = byteArrayOf('P'.code.toByte(), 'K'.code.toByte(), 3, 4, 20, 0, 0, 0)
        val PNG_BYTES = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

        fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

        fun bytes(body: ByteArray) = MockResponse().setBody(Buffer().write(body))

        /** Respuesta de recursos con un item por nombre de archivo, servido en /img/. */
        fun recursosJson(fake: FakeHimnario, codigo: String, vararg archivos: String, version: Int = 1) = json(
            """{"success": true, "codigo": "$codigo", "total": ${archivos.size}, "recursos": [""" +
                archivos.joinToString(",") { archivo ->
                    """{"id": "$archivo", "nombre": "Fondo $archivo", "archivo": "$archivo.png",
                       "url_original": "${fake.url("/img/$archivo.png?v=$version")}",
                       "thumbnail_url": "${fake.url("/img/$archivo-t.png?v=$version")}"}"""
                } + "]}"
        )
    }
}

/** Espera hasta 5 s a que [check] se cumpla. */
fun eventually(check: () -> Boolean) {
    // Polls every 20 ms. Once the 5 s deadline passes with the condition still false, check throws
    // IllegalStateException, which fails the test.
    val limit = System.currentTimeMillis() + 5_000
    while (!check()) {
        check(System.currentTimeMillis() < limit) { "La condición no se cumplió a tiempo" }
        Thread.sleep(20)
    }
}
