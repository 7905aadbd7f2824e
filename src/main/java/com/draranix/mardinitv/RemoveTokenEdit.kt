/*
 * Preferences edit that deletes the stored token, which PreferencesCollector then reads as not
 * linked.
 */
package com.draranix.mardinitv

import androidx.datastore.preferences.core.MutablePreferences

internal class RemoveTokenEdit(private val tvModel: TvModel) :
    suspend (MutablePreferences) -> Unit {
    
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences.remove(tvModel.tokenKey)
    }
}
