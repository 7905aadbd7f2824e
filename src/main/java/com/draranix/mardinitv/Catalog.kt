/*
 * Turns raw JSON catalog text into validated Catalog and Channel values, and provides the helpers
 * the channel list uses afterwards. parseCatalog checks size, schema, revision and every channel,
 * calling parseSources only to validate stream entries before keeping them as JSON text. normalize
 * makes the language sort and the search query ignore accents and case. orderedLanguages and
 * languageLabel build the language choices, filterChannels applies the chosen Filters, and
 * stepChannel moves between channel ids.
 */
package com.draranix.mardinitv

import java.net.URI
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sentinel language value that selects channels with no listed language; it is kept apart from the
 * empty string, which means no language filter.
 */
const val unspecifiedLanguage = "__unspecified__"

private val diacritics = "\\p{Mn}+".toRegex()
private val youtubeIdentifier = Regex("[A-Za-z0-9_-]{11}")
private val channelIdentifier = Regex("[A-Za-z0-9_-]{1,80}")
private val wordSeparator = "\\s+".toRegex()
internal val categorySeparator = "[;|·]".toRegex()

/**
 * Decomposes to NFD and strips combining marks before lowercasing, so "Árabe" becomes "arabe".
 */
internal fun normalize(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD).replace(diacritics, "").lowercase()

internal fun validHttps(value: String): Boolean {
    return try {
        val uri = URI(value)
        // Relative or malformed URIs give a null host or throw, and both cases end as false.
        uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null
    } catch (_: Exception) { false }
}

internal fun parseSources(array: JSONArray): List<MediaSource> {
    require(array.length() in 1..20) { "El canal necesita entre 1 y 20 fuentes" }
    return List(array.length()) { index ->
        val item = array.getJSONObject(index)
        val type = item.getString("type")
        val url = item.getString("url")
        require(type in setOf("hls", "dash", "mp4", "youtube")) { "Formato de señal desconocido" }
        val validSource = if (type == "youtube") youtubeIdentifier.matches(url) else validHttps(url)
        require(validSource) { "Fuente inválida" }
        MediaSource(type, url)
    }
}

internal fun parseCatalog(text: String): Catalog {
    require(text.toByteArray().size <= 8 * 1024 * 1024) { "El catálogo supera 8 MB" }
    val root = JSONObject(text)
    require(root.getInt("schemaVersion") == 1) { "Actualiza la aplicación para leer este catálogo" }
    val revision = root.getLong("revision")
    require(revision >= 0)
    val array = root.getJSONArray("channels")
    require(array.length() <= 10_000) { "Demasiados canales" }
    val ids = mutableSetOf<String>()
    val channels = buildList {
        for (index in 0 until array.length()) {
        val item = array.getJSONObject(index)
        val id = item.getString("id")
        val name = item.getString("name")
        // The id pattern is checked first, so an invalid id is never added to the set; add returns
        // false for a duplicate.
        require(channelIdentifier.matches(id) && ids.add(id)) { "Identificador repetido o inválido" }
        require(name.isNotBlank() && name.length <= 160)
        val sources = item.getJSONArray("sources")
        // The parsed list is discarded: the call only validates, and the raw array text is what
        // the channel stores.
        parseSources(sources)
        val logo = item.optString("logo")
        require(logo.isEmpty() || validHttps(logo)) { "Logo inválido" }
        add(Channel(
            id, name, item.optString("country"), item.optString("languages"),
            item.optString("categories", "TV internacional"), logo,
            item.optBoolean("demo"), item.optBoolean("experimental"), item.optBoolean("pilot"),
            item.optString("provenance"), sources.toString(), item.optBoolean("enabled", true),
        ))
    }
    }
    return Catalog(revision, root.getString("updatedAt"), channels)
}

internal fun orderedLanguages(channels: List<Channel>): List<String> {
    val priority = listOf("español", "inglés", "árabe")
    val others = channels.flatMap { it.languageList }.distinct()
        .filterNot { it in priority }.sortedBy { normalize(it) }
    // The empty string leads as the all-languages option, and the three priority languages follow
    // even when no channel uses them.
    val base = listOf("") + priority + others
    return if (channels.any { it.languageList.isEmpty() }) base + unspecifiedLanguage else base
}

internal fun languageLabel(language: String): String = when (language) {
    "" -> "Todos los idiomas"
    unspecifiedLanguage -> "Sin especificar"
    else -> language.replaceFirstChar { it.titlecase(Locale.forLanguageTag("es")) }
}

internal fun filterChannels(channels: List<Channel>, filters: Filters): List<Channel> {
    // "  Árabe noticias " gives ["arabe", "noticias"]; a blank query gives an empty list, which
    // all() accepts for every channel.
    val query = normalize(filters.query).trim().split(wordSeparator).filter(String::isNotBlank)
    return channels.filter { channel ->
        (filters.country.isEmpty() || channel.country == filters.country) &&
            (filters.category.isEmpty() || channel.categoryList.contains(filters.category)) &&
            (filters.language.isEmpty() || when (filters.language) {
                unspecifiedLanguage -> channel.languageList.isEmpty()
                else -> filters.language in channel.languageList
            }) &&
            query.all(channel.searchable::contains)
    }
}

// Moves through the list with wrap-around; an unknown current id jumps to either end.
internal fun stepChannel(ids: List<String>, current: String, direction: Int): String? {
    if (ids.isEmpty()) return null
    val index = ids.indexOf(current)
    if (index < 0) return if (direction < 0) ids.last() else ids.first()
    // mod keeps the result non-negative: index 0 with direction -1 over three ids gives 2, the
    // last id.
    return ids[(index + direction).mod(ids.size)]
}

data class Catalog(val revision: Long, val updatedAt: String, val channels: List<Channel>)
