/*
 * Fetches catalog and appearance updates over OkHttp, reading each response body into memory under
 * a byte cap set per path. Both public methods build a path carrying the requested revision and
 * pass it to read. A null result from read means no update. Content that is returned gets parsed
 * and is rejected if its revision is older than the one requested.
 */
package com.draranix.mardinitv

import java.io.ByteArrayOutputStream
import java.io.IOException

import okhttp3.OkHttpClient

/**
 * Lee las rutas `catalog` y `appearance` de un [UpdateEndpoint], con un tamaño
 * máximo de respuesta por ruta.
 */
class UpdateClient(private val http: OkHttpClient) {

    /**
     * Returns the UTF-8 body on 200 and null on 204 or 304, and throws for any other code; a
     * failed require surfaces as IllegalArgumentException.
     */
    private fun read(endpoint: UpdateEndpoint, path: String, max: Int): String? =
        http.newCall(endpoint.request(path))
            .execute()
            .use { response ->
                when (response.code) {
                    200 -> {
                        val body = response.body ?: throw IOException("Respuesta vacía")
                        val declared = body.contentLength()
                        // contentLength is -1 when the length is unknown, which passes this check,
                        // so the loop below enforces the cap as bytes arrive.
                        require(declared <= max) { "Respuesta demasiado grande" }
                        body.byteStream().use { input ->
                            ByteArrayOutputStream().use { output ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    require(output.size() + read <= max) {
                                        "Respuesta demasiado grande"
                                    }
                                    output.write(buffer, 0, read)
                                }
                                output.toString(Charsets.UTF_8.name())
                            }
                        }
                    }
                    204, 304 -> null
                    401, 403 -> throw UpdateAuthorizationException()
                    else -> throw IOException("Servicio no disponible (${response.code})")
                }
            }

    fun catalog(endpoint: UpdateEndpoint, revision: Long): Catalog? {
        val raw =
            read(endpoint, "catalog?revision=$revision", 8 * 1024 * 1024) ?: return null
        val catalog = parseCatalog(raw)
        require(catalog.revision >= revision) { "Revisión del catálogo anterior" }
        return catalog
    }

    fun appearance(endpoint: UpdateEndpoint, revision: Long): String? {
        // Returns the raw text rather than the parsed value, after checking its revision.
        val raw = read(endpoint, "appearance?revision=$revision", 64 * 1024) ?: return null
        require(parseAppearance(raw).revision >= revision) { "Revisión del diseño anterior" }
        return raw
    }
}
