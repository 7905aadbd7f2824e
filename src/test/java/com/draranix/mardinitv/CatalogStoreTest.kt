/*
 * Runs TvModel against the application's database and preferences under Robolectric, with the
 * bundled catalog.json as the reference. loadedModel builds a model and blocks until its state
 * stops loading. The tests check that the first start seeds the bundled catalogue and revision
 * while hiding disabled channels. They also check that watch history is ordered and de-duplicated
 * and survives replacing the catalogue through the DAO, and that favouriting twice restores the
 * stored favourites.
 */
package com.draranix.mardinitv

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CatalogStoreTest {
    private val app = ApplicationProvider.getApplicationContext<MardiniApplication>()
    private val dao get() = app.database.catalog()
    private val bundled = JSONObject(app.assets.open("catalog.json").bufferedReader().use { it.readText() })

    private fun loadedModel() = TvModel(app).also { model -> model.awaitState { !it.loading } }

    @Test
    fun firstStartSeedsTheBundledCatalogueAndShowsOnlyEnabledChannels() {
        val all = bundled.getJSONArray("channels").let { array -> List(array.length()) { array.getJSONObject(it) } }
        // A channel with no "enabled" field counts as enabled, since optBoolean defaults to true
        // here.
        val enabled = all.filter { it.optBoolean("enabled", true) }.map { it.getString("id") }.toSet()
        check(enabled.size < all.size) // the bundled file has a disabled channel to hide

        val state = loadedModel().state.value

        assertEquals(enabled, state.channels.map { it.id }.toSet())
        // The revision must reach both the stored metadata and the model state.
        assertEquals(bundled.getLong("revision"), runBlocking { dao.metadata() }?.revision)
        assertEquals(bundled.getLong("revision"), state.revision)
    }

    @Test
    fun historyIsNewestFirstWithOneEntryPerChannelAndSurvivesACatalogueReplace() {
        val model = loadedModel()
        // The destructuring needs at least two channels and takes the first two ids.
        val (a, b) = model.state.value.channels.map { it.id }
        // Each step watches one channel and expects this recent list: a gives [a], b gives [b, a],
        // and watching a again gives [a, b], so a repeat moves to the front instead of being added
        // twice.
        for ((id, expected) in listOf(a to listOf(a), b to listOf(b, a), a to listOf(a, b))) {
            model.watched(id)
            model.awaitState { it.recent == expected }
            // The clock is Robolectric's; move it on so each watch gets a later time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }

        // The new catalogue holds only "nuevo", so neither watched channel exists in it any more.
        val fresh = Channel("nuevo", "Nuevo", "", "", "", "", false, false, false, "", "[]")
        runBlocking { dao.replace(Catalog(7, "2027-01-01T00:00:00Z", listOf(fresh))) }

        val reopened = loadedModel().state.value
        assertEquals(listOf("nuevo"), reopened.channels.map { it.id })
        assertEquals(7L, reopened.revision)
        // History still lists a then b after the replace and the new model.
        assertEquals(listOf(a, b), reopened.recent)
    }

    @Test
    fun favouriteTwiceLeavesTheFavouritesAsTheyWere() {
        val model = loadedModel()
        val id = model.state.value.channels.first().id
        // Reads the raw stored favourites; a missing key counts as an empty set.
        val before = runBlocking { model.prefs.data.first()[model.favoriteKey] ?: emptySet() }

        model.favorite(id)
        // Waits for the channel's membership to flip, whichever state it started in.
        model.awaitState { (id in it.favorites) != (id in before) }
        model.favorite(id)
        model.awaitState { it.favorites == before }

        assertEquals(before, runBlocking { model.prefs.data.first()[model.favoriteKey] ?: emptySet() })
    }
}
