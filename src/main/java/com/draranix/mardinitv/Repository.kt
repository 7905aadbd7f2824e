/*
 * Declares one app-wide Preferences DataStore named "mardini", reachable from any Context.
 */
package com.draranix.mardinitv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.preferences: DataStore<Preferences> by preferencesDataStore("mardini")
