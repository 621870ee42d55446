/*
 * Stand-in for the hymn server, which cannot be reached here. It serves only the calls that
 * HimnosApiClient makes, from the files of DATA_DIR: the catalog (himnos.json), the slide
 * backgrounds per code (recursos.json) and their images (fondos/), and the .pptx of a service
 * list, built with Apache POI. Start: mvn -q -pl stubs exec:java -Dexec.args="PORT DATA_DIR".
 */
package himnario.stub

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Dimension
import java.awt.geom.Rectangle2D
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.apache.poi.sl.usermodel.PictureData
import org.apache.poi.xslf.usermodel.XMLSlideShow

private val gson = Gson()
private const val JSON = "application/json; charset=utf-8"
private const val PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation"

/** Títulos de las diapositivas especiales que conoce el servidor. */
private val ESPECIALES = mapOf(
    900 to "ORACIÓN", 901 to "SANTA CENA", 902 to "OFRENDA", 903 to "LECTURA BÍBLICA", 904 to "ESTUDIO BÍBLICO"
)

private class Himno(
    val id: Int = 0, val nombre: String = "",
    val hoja1: String? = null, val hoja2: String? = null, val hoja3: String? = null,
    val hoja4: String? = null, val hoja5: String? = null,
) {
    val hojas get() = listOfNotNull(hoja1, hoja2, hoja3, hoja4, hoja5).filter { it.isNotBlank() }
}

private class Recurso(val id: String = "", val nombre: String = "", val archivo: String = "", val version: Int = 1)

private class Grupo(val categoria: String = "", val etiqueta: String = "", val recursos: List<Recurso> = emptyList())

private class Pedido(
    val datos: List<Int>? = null,
    val aspectRatio: String? = null,
    val usuario: String? = null,
    val selectedPortada: String? = null,
    @SerializedName("detalles_especiales") val detalles: Map<String, String>? = null,
    @SerializedName("fondos_especiales") val fondos: Map<String, String>? = null,
)

private class BadRequest(message: String) : Exception(message)

private class Himnario(private val dataDir: File, private val baseUrl: String) {
    private fun himnos(): List<Himno> =
        gson.fromJson(File(dataDir, "himnos.json").readText(), object : TypeToken<List<Himno>>() {}.type)

    private fun grupos(): Map<String, Grupo> =
        gson.fromJson(File(dataDir, "recursos.json").readText(), object : TypeToken<Map<String, Grupo>>() {}.type)

    fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        try {
            when {
                ex.requestMethod == "GET" && path == "/himnosapi" -> send(ex, 200, JSON, gson.toJson(himnos()).toByteArray())
                ex.requestMethod == "GET" && path == "/api/v1/recursos-diapositivas" -> send(ex, 200, JSON, recursos(ex))
                ex.requestMethod == "GET" && path.startsWith("/fondos/") -> imagen(ex, path.removePrefix("/fondos/"))
                ex.requestMethod == "POST" && path == "/generar/generarPptxDescarga" -> send(ex, 200, PPTX, pptx(ex))
                else -> send(ex, 404, JSON, """{"error":"No encontrado"}""".toByteArray())
            }
        } catch (e: BadRequest) {
            send(ex, 400, JSON, gson.toJson(mapOf("error" to e.message)).toByteArray())
        } catch (e: Exception) {
            send(ex, 500, JSON, gson.toJson(mapOf("error" to e.toString())).toByteArray())
        }
    }

    /** Recursos del código pedido o, si no hay, de la categoría, con URLs versionadas de este servidor. */
    private fun recursos(ex: HttpExchange): ByteArray {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8").trim()
        }
        val codigo = query["codigo"].orEmpty()
        val categoria = query["categoria"].orEmpty()
        val grupos = grupos()
        val clave = codigo.takeIf { it in grupos }
            ?: grupos.entries.firstOrNull { categoria.isNotEmpty() && it.value.categoria.equals(categoria, ignoreCase = true) }?.key
        val grupo = clave?.let { grupos.getValue(it) }
        val items = grupo?.recursos.orEmpty().map { r ->
            val url = "${baseUrl}fondos/${r.archivo}?v=${r.version}"
            mapOf(
                "id" to r.id, "nombre" to r.nombre, "archivo" to r.archivo, "url" to url,
                "url_original" to url, "thumbnail_url" to url, "category" to grupo!!.categoria,
            )
        }
        return gson.toJson(
            mapOf(
                "success" to (grupo != null), "codigo" to (clave ?: codigo), "categoria" to (grupo?.categoria ?: categoria),
                "etiqueta" to grupo?.etiqueta.orEmpty(), "total" to items.size, "recursos" to items,
            )
        ).toByteArray()
    }

    private fun imagen(ex: HttpExchange, nombre: String) {
        val file = File(dataDir, "fondos/$nombre")
        if (nombre.contains("..") || !file.isFile) send(ex, 404, JSON, """{"error":"No encontrado"}""".toByteArray())
        else send(ex, 200, "image/png", file.readBytes())
    }

    /** Arma la presentación: portada, cada himno (título y una diapositiva por hoja) o especial, y cierre. */
    private fun pptx(ex: HttpExchange): ByteArray {
        val pedido = try {
            gson.fromJson(ex.requestBody.readBytes().toString(Charsets.UTF_8), Pedido::class.java)
        } catch (e: Exception) {
            throw BadRequest("JSON inválido: ${e.message}")
        }
        val datos = pedido?.datos ?: throw BadRequest("Falta datos")
        val himnos = himnos().associateBy { it.id }
        datos.firstOrNull { it !in himnos && it !in ESPECIALES }?.let { throw BadRequest("Id desconocido: $it") }
        val recursos = grupos().values.flatMap { it.recursos }
        fun fondo(clave: String): File? = pedido.fondos?.get(clave)
            ?.let { id -> recursos.firstOrNull { it.id == id || it.archivo == id } }
            ?.let { File(dataDir, "fondos/${it.archivo}") }?.takeIf { it.isFile }

        XMLSlideShow().use { ppt ->
            ppt.pageSize = if (pedido.aspectRatio == "4:3") Dimension(720, 540) else Dimension(960, 540)
            val usuario = pedido.usuario?.takeIf { it.isNotBlank() } ?: "Invitado"
            val portada = pedido.selectedPortada?.takeIf { it.isNotBlank() }
            if (portada != null) ppt.diapositiva("Culto", "Preparado por $usuario", null, fondo("portada"))
            datos.forEachIndexed { posicion, id ->
                val encargado = pedido.detalles?.get(posicion.toString())
                val himno = himnos[id]
                if (himno != null) {
                    ppt.diapositiva("${himno.id}. ${himno.nombre}", null, encargado, null)
                    himno.hojas.forEach { ppt.diapositiva(null, it, encargado, null) }
                } else {
                    ppt.diapositiva(ESPECIALES.getValue(id), null, encargado, fondo(posicion.toString()))
                }
            }
            if (portada == "AMBAS") ppt.diapositiva("Fin", "Gracias, $usuario", null, fondo("portada"))
            return ByteArrayOutputStream().also { ppt.write(it) }.toByteArray()
        }
    }

    private fun XMLSlideShow.diapositiva(titulo: String?, texto: String?, encargado: String?, fondo: File?) {
        val slide = createSlide()
        val ancho = pageSize.width.toDouble()
        val alto = pageSize.height.toDouble()
        // La imagen se crea primero para quedar detrás del texto.
        if (fondo != null) slide.createPicture(addPicture(fondo, PictureData.PictureType.PNG)).anchor =
            Rectangle2D.Double(0.0, 0.0, ancho, alto)
        fun caja(contenido: String, y: Double, altoCaja: Double, puntos: Double) = slide.createTextBox().apply {
            anchor = Rectangle2D.Double(40.0, y, ancho - 80.0, altoCaja)
            text = contenido
            textParagraphs.flatMap { it.textRuns }.forEach { it.fontSize = puntos }
        }
        if (titulo != null) caja(titulo, 40.0, 80.0, 40.0)
        if (texto != null) caja(texto, if (titulo == null) 40.0 else 140.0, alto - 220.0, 28.0)
        if (encargado != null) caja("Encargado: $encargado", alto - 70.0, 40.0, 18.0)
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Argumentos: PORT (0 elige uno libre) y DATA_DIR (por defecto stubs/data). Sirve hasta que se detiene. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 0
    val dataDir = File(args.getOrNull(1) ?: "stubs/data")
    val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}/"
    val himnario = Himnario(dataDir, baseUrl)
    server.createContext("/") { ex -> ex.use { himnario.handle(it) } }
    server.start()
    println(baseUrl)
    System.out.flush()
    Thread.currentThread().join()
}
