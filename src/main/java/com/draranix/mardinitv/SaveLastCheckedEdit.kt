/*
 * Preferences edit that writes the given time under the last-checked key, replacing any earlier
 * value there.
 */
package com.draranix.mardinitv

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveLastCheckedEdit(private val tvModel: TvModel, private val checked: Long) :
    suspend (MutablePreferences) -> Unit {
    
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[tvModel.lastCheckedKey] = checked
    }
}
