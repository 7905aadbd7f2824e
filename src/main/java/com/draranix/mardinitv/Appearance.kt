/*
 * Turns a JSON home-screen design into a validated Appearance and picks the channels each home
 * card shows. Any rule break makes the parse throw rather than return partial data. Art references
 * must name a built-in art entry or match the upload hash pattern.
 */
@file:JvmName("AppearanceKt")

package com.draranix.mardinitv

import org.json.JSONObject

data class Appearance(
    val revision: Long,
    val banner: String,
    val bannerFocus: Float,
    val cards: List<HomeCard>,
)

// Art names that can be referenced as "builtin:<name>"
val builtInArt = setOf(
    "banner", "sports", "cinema", "news", "music", "nature", "kids", "all",
    "entertainment", "series", "comedy", "animation", "documentary", "international",
    "general", "automotive", "science", "classics", "cooking", "shopping", "culture",
    "economy", "education", "lifestyle", "family", "institutional", "relax", "religion",
    "telemundo", "weather", "travel",
)

fun validArt(ref: String): Boolean {
    val name = ref.removePrefix("builtin:")
    /**
     * && binds tighter than ||, so "builtin:news" passes, bare "news" fails, and an upload needs
     * exactly 64 lowercase hex digits.
     */
    return ref.startsWith("builtin:") && name in builtInArt || Regex("upload:[a-f0-9]{64}").matches(ref)
}

fun parseAppearance(text: String): Appearance {
    // Counts encoded bytes, not characters, so multi-byte text reaches the 65536 limit sooner.
    require(text.toByteArray().size <= 64 * 1024) { "Diseño demasiado grande" }
    val json = JSONObject(text)
    require(json.getInt("schemaVersion") == 1)
    val revision = json.getLong("revision")
    require(revision >= 0)
    val banner = json.getString("banner")
    require(validArt(banner))
    val focus = json.getDouble("bannerFocus")
    require(focus.isFinite() && focus in 0.0..1.0)
    val array = json.getJSONArray("cards")
    require(array.length() in 1..40)
    val ids = linkedSetOf<String>()
    val cards = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val id = item.getString("id")
            // ids.add returns false for an id already seen, so a duplicate card id fails the
            // parse.
            require(Regex("[a-zA-Z0-9_-]{1,64}").matches(id) && ids.add(id))
            val image = item.getString("image")
            require(validArt(image))
            fun field(key: String, blank: Boolean = false): String {
                val value = item.getString(key)
                // Every field is capped at 80 characters, and only fields called with blank=true
                // may be blank.
                require(value.length <= 80 && (blank || value.isNotBlank()))
                return value
            }
            add(
                HomeCard(
                    id,
                    field("title"),
                    field("subtitle", true),
                    image,
                    field("category", true),
                    field("language", true),
                    item.getBoolean("enabled"),
                )
            )
        }
    }
    require(cards.any { it.enabled }) { "El inicio necesita una tarjeta visible" }
    return Appearance(revision, banner, focus.toFloat(), cards)
}

/**
 * Demo and disabled channels are dropped before the card's category and language filters apply.
 */
fun channelsForCard(channels: List<Channel>, card: HomeCard) =
    filterChannels(channels.filter { it.enabled && !it.demo }, Filters(category = card.category, language = card.language))
