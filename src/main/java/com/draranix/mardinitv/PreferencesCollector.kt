package com.draranix.mardinitv

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Mirrors every stored preferences snapshot into the model's state.
 */
internal class PreferencesCollector(private val tvModel: TvModel) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // update retries if another writer replaced the state between read and write, so neither
        // update is lost.
        tvModel.mutable.update { current ->
            current.copy(
                favorites = value[tvModel.favoriteKey] ?: emptySet(),
                server = value[tvModel.serverKey] ?: "",
                linked = !value[tvModel.tokenKey].isNullOrEmpty(),
                lastCheckedAt = value[tvModel.lastCheckedKey] ?: 0L,
            )
        }
    }
}
