/*
 * Talks to the hymn server over HTTP for four operations: fetching the hymn catalog, generating
 * and saving a PPTX presentation, listing slide background resources, and downloading raw bytes.
 * Each public call switches to the IO dispatcher, builds an OkHttp request against baseUrl, and
 * awaits the shared lazily built client. It turns a non-2xx status into HttpStatusException, and
 * any exception thrown inside is handed to resultOf. The presentation download streams to a
 * temporary file, checks it, and only then moves it over the target.
 */
package com.welrevio.core.api

import com.welrevio.core.log.AppLog
import com.welrevio.core.model.Himno
import com.welrevio.core.storage.AtomicFiles
import com.google.gson.Gson
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente HTTP desktop hacia el servidor de himnos.
 */
class HimnosApiClient(
    private val baseUrl: String = "https://himnario.example/",
    private val userAgent: String = "CelesteDesktop/1.0.0 (Windows)",
) : HimnosRemote {
    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The client is built on first use and then shared by every call. The interceptor overwrites
     * any User-Agent header with the configured one on each request.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("User-Agent", userAgent)
                        .build(),
                )
            }
            .build()
    }

    override suspend fun fetchHimnos(): Result<List<Himno>> = withContext(Dispatchers.IO) {
        resultOf {
            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/himnosapi")
                .get()
                .build()
            httpClient.newCall(request).await().use { response ->
                if (!response.isSuccessful) {
                    AppLog.warn("fetchHimnos HTTP ${response.code}")
                    throw HttpStatusException(response.code)
                }
                // A missing body is treated as an invalid catalog rather than returned as an empty
                // list.
                val body = response.body?.string() ?: throw InvalidCatalogException("Cuerpo de respuesta vacío")
                parseHimnos(body)
            }
        }
    }

    private fun parseHimnos(body: String): List<Himno> {
        val parsed = HimnoJson.parseList(body)
        // An empty parsed catalog is rejected, so a successful result never holds zero hymns.
        if (parsed.isEmpty()) throw InvalidCatalogException("Catálogo vacío")
        return parsed
    }

    override suspend fun generarPresentacionPptx(
        requestPayload: PresentacionRequest,
        targetFile: File,
    ): Result<File> = withContext(Dispatchers.IO) {
        // parentFile is null only for a path at the filesystem root, so the current directory is
        // used instead.
        val parent = targetFile.absoluteFile.parentFile ?: File(".")
        // Two temp locations are tried in order: a hidden .part file beside the target, then one
        // in the system temp directory. nanoTime keeps repeated or concurrent runs from sharing a
        // name.
        val tempCandidates = listOf(
            File(parent, ".${targetFile.name}.${System.nanoTime()}.part"),
            File(File(System.getProperty("java.io.tmpdir")), "CelestePPTX-${System.nanoTime()}.part"),
        )
        resultOf {
            var lastError: Exception? = null
            for (tmp in tempCandidates) {
                try {
                    // The request is rebuilt inside the loop, so a retry posts the payload again
                    // and downloads the whole file again.
                    val request = Request.Builder()
                        .url("${baseUrl.trimEnd('/')}/generar/generarPptxDescarga")
                        .post(gson.toJson(requestPayload).toRequestBody(jsonMediaType))
                        .build()
                    httpClient.newCall(request).await().use { response ->
                        if (!response.isSuccessful) {
                            val errBody = runCatching { response.body?.string() }.getOrNull().orEmpty()
                            AppLog.warn("generarPptx HTTP ${response.code}: ${errBody.take(500)}")
                            throw HttpStatusException(response.code)
                        }
                        val body = response.body ?: throw InvalidPresentationException("Respuesta binaria vacía")
                        body.byteStream().use { input ->
                            FileOutputStream(tmp).use { output ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    // Checking for cancellation once per 8192-byte chunk stops a
                                    // long download promptly instead of only after the body ends.
                                    currentCoroutineContext().ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                    }
                    // Validation runs before the replace, so a bad or error response never
                    // overwrites an existing target file.
                    validatePptx(tmp)
                    parent.mkdirs()
                    AtomicFiles.replace(tmp, targetFile)
                    return@resultOf targetFile
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown untouched so it is never recorded as an ordinary
                    // failure or retried.
                    throw cancelled
                } catch (e: Exception) {
                    lastError = e
                    // Si el temporal junto al destino no se puede crear (Windows/antivirus),
                    // se reintenta con el temporal del sistema.
                    if (tmp !== tempCandidates.first() || e !is FileNotFoundException) throw e
                    AppLog.warn("generarPptx: temporal hermano bloqueado por Windows/AV; reintento vía %TEMP%")
                } finally {
                    // Any leftover temp file is removed whatever the outcome. Wrapping the delete
                    // in runCatching keeps a failed delete from hiding the real result or error.
                    runCatching { if (tmp.exists()) tmp.delete() }
                }
            }
            throw lastError ?: IOException("No se pudo guardar la presentación")
        }
    }

    private fun validatePptx(file: File) {
        // Fewer than four bytes cannot hold the signature that is checked below.
        if (!file.exists() || file.length() < 4L) {
            throw InvalidPresentationException("Archivo vacío o demasiado pequeño")
        }
        val header = ByteArray(4)
        file.inputStream().use { it.read(header) }
        val isZip = header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte() &&
            header[2] == 3.toByte() && header[3] == 4.toByte()
        if (!isZip) {
            AppLog.warn("generarPptx: respuesta sin firma ZIP (${file.length()} bytes)")
            throw InvalidPresentationException("La respuesta no es un archivo PPTX")
        }
    }

    override suspend fun fetchRecursosDiapositivas(
        codigo: String?,
        categoria: String?,
    ): Result<List<RecursoDiapositivaItem>> = withContext(Dispatchers.IO) {
        resultOf {
            val url = "${baseUrl.trimEnd('/')}/api/v1/recursos-diapositivas".toHttpUrl()
                .newBuilder()
                .apply {
                    // Null, empty or whitespace-only filters are left out of the query entirely.
                    // For example, categoria "  fondos " is sent as "fondos".
                    codigo?.trim()?.takeIf(String::isNotBlank)?.let { addQueryParameter("codigo", it) }
                    categoria?.trim()?.takeIf(String::isNotBlank)?.let { addQueryParameter("categoria", it) }
                }
                .build()

            val request = Request.Builder().url(url).get().build()
            httpClient.newCall(request).await().use { response ->
                if (!response.isSuccessful) {
                    AppLog.warn("recursosDiapositivas HTTP ${response.code}")
                    throw HttpStatusException(response.code)
                }
                val body = response.body?.string() ?: throw InvalidCatalogException("Cuerpo de respuesta vacío")
                parseRecursos(body)
            }
        }
    }

    /**
     * Gson errors are wrapped as InvalidCatalogException. An empty body makes Gson return null,
     * which ends up as an empty list.
     */
    fun parseRecursos(body: String): List<RecursoDiapositivaItem> {
        val response = try {
            gson.fromJson(body, RecursosDiapositivasResponse::class.java)
        } catch (e: Exception) {
            throw InvalidCatalogException("JSON de recursos inválido: ${e.message}")
        }
        // An item is kept only if it has a non-blank safeId and either a trimmed non-blank archivo
        // or a non-blank url. For example, safeId "a" with archivo "  " and url null is dropped.
        return (response?.recursos ?: emptyList())
            .filter { item -> item.safeId.isNotBlank() && ((item.archivo ?: "").trim().isNotBlank() || item.url?.isNotBlank() == true) }
            .also { AppLog.info("recursosDiapositivas: ${it.size} fondos") }
    }

    override suspend fun descargarBytes(url: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        resultOf {
            val request = Request.Builder().url(url).get().build()
            httpClient.newCall(request).await().use { response ->
                if (!response.isSuccessful) {
                    throw HttpStatusException(response.code)
                }
                // The whole body is loaded into memory, and the url is used exactly as given, not
                // joined with baseUrl.
                response.body?.bytes() ?: throw IOException("Respuesta sin cuerpo")
            }
        }
    }
}
