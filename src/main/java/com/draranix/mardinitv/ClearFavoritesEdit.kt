/*
 * Preferences edit that deletes the favorites entry, which PreferencesCollector then reads as an
 * empty set.
 */
package com.draranix.mardinitv

import androidx.datastore.preferences.core.MutablePreferences

internal class ClearFavoritesEdit(private val tvModel: TvModel) :
    suspend (MutablePreferences) -> Unit {
    
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.remove(tvModel.favoriteKey)
    }
}
