/*
 * Holds one immutable snapshot of the app's state: channels, favourite and recent identifiers,
 * sync and update flags, server link, pairing and appearance, defaulting to loading with nothing
 * linked.
 */
package com.draranix.mardinitv

data class AppState(
    val loading: Boolean = true,
    val channels: List<Channel> = emptyList(),
    val favorites: Set<String> = emptySet(),
    val recent: List<String> = emptyList(),
    val revision: Long = 0,
    val updatedAt: String = "",
    val error: String? = null,
    val notice: String? = null,
    val syncing: Boolean = false,
    val lastCheckedAt: Long = 0,
    val updateError: Boolean = false,
    val server: String = "",
    val linked: Boolean = false,
    val pairing: Pairing? = null,
    val appearance: Appearance? = null,
)
