package com.draranix.mardinitv

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Flips membership of one id in the stored favorites set.
 */
internal class ToggleFavoriteEdit(private val tvModel: TvModel, private val id: String) :
    suspend (MutablePreferences) -> Unit {
    
    override suspend fun invoke(preferences: MutablePreferences) {
        val favoriteKey = tvModel.favoriteKey
        val preferencesKey = favoriteKey
        val mutablePreferences = preferences
        // The stored set may be absent, which counts as empty.
        var set = mutablePreferences[preferencesKey]
        
        if (set == null) {
            set = emptySet()
        }
        
        // Copied to a mutable set because the stored set is not edited in place.
        val set2 = set.toMutableSet()
        // A failed add means the id was present, so it is removed instead; adding twice restores
        // the original state.
        if (!set2.add(id)) {
            set2.remove(id)
        }
        
        mutablePreferences[preferencesKey] = set2
    }
}
