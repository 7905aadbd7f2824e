package com.draranix.mardinitv

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Flips membership of one id in the stored favorites set.
 */
internal class ToggleFavoriteEdit(private val tvModel: TvModel, private val id: String) :
    suspend (MutablePreferences) -> Unit {

    override suspend fun invoke(preferences: MutablePreferences) {
        // The stored set may be absent, which counts as empty. It is copied to a mutable set
        // because the stored set is not edited in place.
        val favorites = (preferences[tvModel.favoriteKey] ?: emptySet()).toMutableSet()
        // A failed add means the id was present, so it is removed instead; adding twice restores
        // the original state.
        if (!favorites.add(id)) {
            favorites.remove(id)
        }

        preferences[tvModel.favoriteKey] = favorites
    }
}
