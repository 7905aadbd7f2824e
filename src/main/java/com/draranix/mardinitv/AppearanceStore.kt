package com.draranix.mardinitv

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest

import okhttp3.OkHttpClient

/**
 * Guarda el diseño del inicio y sus imágenes subidas en filesDir/appearance.
 */
class AppearanceStore(private val context: Context) {

    private val dir get() = File(context.filesDir, "appearance")

    private fun art(sha: String) = File(dir, "art/$sha")

    /** The kept appearance, else the bundled default; null only if neither parses. */
    fun load(): Appearance? {
        val kept = File(dir, "appearance.json")
        return kept.takeIf { it.exists() }
            ?.let { runCatching { parseAppearance(it.readText()) }.getOrNull() }
            ?: runCatching {
                parseAppearance(context.assets.open("appearance.json").bufferedReader().use { it.readText() })
            }.getOrNull()
    }

    fun installFromEndpoint(raw: String, endpoint: UpdateEndpoint, http: OkHttpClient): Appearance {
        val appearance = parseAppearance(raw)
        (listOf(appearance.banner) + appearance.cards.map { it.image })
            .filter { it.startsWith("upload:") }
            .map { it.removePrefix("upload:") }
            .distinct()
            .filterNot { art(it).exists() }
            .forEach { sha -> keep(art(sha), download(sha, endpoint, http)) }
        // Written last, so a failed art download leaves the previous appearance in place.
        keep(File(dir, "appearance.json"), raw.toByteArray())
        return appearance
    }

    /** A model for Coil: a bundled asset URI or the kept file. */
    fun image(ref: String): Any =
        if (ref.startsWith("upload:")) art(ref.removePrefix("upload:"))
        else "file:///android_asset/art/${ref.removePrefix("builtin:")}.svg"

    private fun download(sha: String, endpoint: UpdateEndpoint, http: OkHttpClient): ByteArray {
        val bytes = http.newCall(endpoint.request("art/$sha")).execute().use { response ->
            if (response.code != 200) throw IOException("Imagen no disponible (${response.code})")
            (response.body ?: throw IOException("Respuesta vacía")).bytes()
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        if (digest != sha) throw IOException("Imagen alterada")
        return bytes
    }

    // Temp file then rename, so a reader never sees a half-written file.
    private fun keep(target: File, bytes: ByteArray) {
        val parent = target.parentFile!!
        parent.mkdirs()
        val temp = File(parent, "${target.name}.tmp")
        temp.outputStream().use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        if (!temp.renameTo(target)) {
            temp.delete()
            throw IOException("No se pudo guardar el diseño")
        }
    }
}
