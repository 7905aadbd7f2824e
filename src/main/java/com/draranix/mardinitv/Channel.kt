/*
 * Holds one channel's metadata and keeps its media sources as raw JSON text, parsing them only
 * when they are first read.
 */
package com.draranix.mardinitv

import org.json.JSONArray

data class Channel(
    val id: String,
    val name: String,
    val country: String,
    val languages: String,
    val categories: String,
    val logo: String,
    val demo: Boolean,
    val experimental: Boolean,
    val pilot: Boolean,
    val provenance: String,
    val sourceJson: String,
    val enabled: Boolean = true,
) {
    val searchable: String by lazy {
        normalize("$name $country $languages $categories")
    }

    val sources: List<MediaSource> by lazy {
        // Parsed once on first access, and malformed JSON makes JSONArray throw here.
        parseSources(JSONArray(sourceJson))
    }

    /**
     * Plain substring match on the stored JSON text, so it only finds this exact spacing and
     * quoting.
     */
    val hasYouTube: Boolean get() = sourceJson.contains("\"type\":\"youtube\"")

    /**
     * A getter, so the split is redone on every read, unlike the lazy properties above.
     */
    val categoryList: List<String>
        get() = categories
            .split(categorySeparator)
            .map { it.trim() }
            .filter { it.isNotBlank() }

    /**
     * Blank entries are dropped after trimming, so "en, ,tr" gives [en, tr].
     */
    val languageList: List<String>
        get() = languages
            .split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
}
