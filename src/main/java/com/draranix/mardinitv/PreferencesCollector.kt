package com.draranix.mardinitv

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mirrors every stored preferences snapshot into the model's state; the type parameter is unused
 * by the body.
 */
internal class PreferencesCollector<T>(private val tvModel: TvModel) :
    FlowCollector<Preferences> {
    
    override suspend fun emit(value: Preferences) {
        value.let { preferences ->
            with(tvModel.state.value as AppState) {
                val old = linked
                val mutableState = tvModel.mutable
                // Compare-and-set retry loop: if another writer replaced the state between read
                // and write, re-read and reapply so neither update is lost.
                while (true) {
                    val oldState = mutableState.value
                    val mutableStateId = oldState as AppState
                    if (mutableState.compareAndSet(
                            oldState,
                            mutableStateId.copy(
                                favorites = preferences[tvModel.favoriteKey] ?: emptySet(),
                                server = preferences[tvModel.serverKey] ?: "",
                                linked = !preferences[tvModel.tokenKey].isNullOrEmpty(),
                                lastCheckedAt = preferences[tvModel.lastCheckedKey] ?: 0L,
                            )
                        )
                    ) {
                        break
                    }
                }
            }
        }
    }
}
