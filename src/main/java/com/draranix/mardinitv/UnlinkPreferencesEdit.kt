package com.draranix.mardinitv

import androidx.datastore.preferences.core.MutablePreferences

/** Quita el token y el servidor guardados de las preferencias. */
class UnlinkPreferencesEdit(private val model: TvModel) {

    /**
     * Removing a key that is absent leaves the preferences unchanged, so unlinking twice is
     * harmless.
     */
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(model.tokenKey)
        preferences.remove(model.serverKey)
    }
}
