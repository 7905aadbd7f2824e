/*
 * Tests the model's sync against an HTTPS MockWebServer. A dispatcher answers catalogue and
 * appearance requests from two swappable responses, serves the art whose hash the new appearance
 * names, and records every path. One test takes the model through a successful sync, a background
 * sync refused for a demo channel, and a user sync that meets a 503, checking the state, the
 * database and the appearance store after each.
 */
package com.draranix.mardinitv

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UpdatesTest {
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own server, shut down in
     * close.
     */
    private val server = HttpsServer()
    private val app = ApplicationProvider.getApplicationContext<MardiniApplication>()
    private val art = "pretend image bytes".toByteArray()
    /**
     * Lowercase hex SHA-256 of art, 64 characters, the form an upload: reference takes; the
     * dispatcher serves art only at this hash.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(art).joinToString("") { "%02x".format(it) }
    private val paths = mutableListOf<String>()
    @Volatile private var catalog: MockResponse = MockResponse().setResponseCode(204)
    @Volatile private var appearance: MockResponse = MockResponse().setResponseCode(204)

    private fun catalogJson(revision: Int, vararg channels: String, demo: Boolean = false) =
        """{"schemaVersion":1,"revision":$revision,"updatedAt":"2027-01-01T00:00:00Z","channels":[""" +
            channels.joinToString(",") {
                """{"id":"$it","name":"Canal $it","demo":$demo,"sources":[{"type":"hls","url":"https://live.example/$it.m3u8"}]}"""
            } + "]}"

    /**
     * Revision 1 against the stored 0, with a banner naming the uploaded art, so installing it
     * also needs the art request.
     */
    private val newAppearance = """{"schemaVersion":1,"revision":1,"banner":"upload:$sha","bannerFocus":0.25,
        "cards":[{"id":"nuevo","title":"Nuevo","subtitle":"","image":"builtin:news","category":"Noticias","language":"","enabled":true}]}"""

    init {
        server.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                // Paths are recorded on the server's thread.
                synchronized(paths) { paths += path }
                return when {
                    path.startsWith("/tv/family/catalog?revision=") -> catalog
                    path.startsWith("/tv/family/appearance?revision=") -> appearance
                    path == "/tv/family/art/$sha" -> MockResponse().setBody(Buffer().write(art))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }

    @After fun close() = server.close()

    /** Starts a sync (retrying while the previous one still holds the lock) and waits until it ends. */
    private fun TvModel.syncAndWait(userInitiated: Boolean): AppState {
        val before = server.server.requestCount
        val end = System.currentTimeMillis() + 10_000
        // A sync call can do nothing while an earlier sync still runs, so the call is repeated
        // every 100 ms until the server sees a request, for at most 10 s. awaitState then waits
        // for that sync to finish.
        while (server.server.requestCount == before && System.currentTimeMillis() < end) {
            sync(userInitiated)
            Thread.sleep(100)
        }
        return awaitState { server.server.requestCount > before && !it.syncing }
    }

    @Test
    fun syncInstallsNewerCatalogueAndAppearanceAndKeepsTheOldOneOnFailure() {
        val model = TvModel(app, server.client)
        // Before any sync the model reports catalogue revision 1, appearance revision 0 and no
        // check time.
        val loaded = model.awaitState { !it.loading }
        assertEquals(1L, loaded.revision)
        assertEquals(0L, loaded.appearance!!.revision)
        assertEquals(0L, loaded.lastCheckedAt)

        catalog = MockResponse().setBody(catalogJson(2, "nuevo-uno", "nuevo-dos"))
        appearance = MockResponse().setBody(newAppearance)
        model.syncAndWait(userInitiated = true)
        val synced = model.awaitState { it.lastCheckedAt > 0 }
        // The requests carry the revisions held before the sync: catalogue 1, appearance 0.
        assertTrue(synced.toString(), "/tv/family/catalog?revision=1" in paths)
        assertTrue("/tv/family/appearance?revision=0" in paths)
        assertEquals(2L, synced.revision)
        // The ids are sorted because channel order isn't what is checked here.
        assertEquals(listOf("nuevo-dos", "nuevo-uno"), synced.channels.map { it.id }.sorted())
        assertEquals(listOf("nuevo-dos", "nuevo-uno"), runBlocking { app.database.catalog().channels() }.map { it.id }.sorted())
        assertFalse(synced.updateError)
        assertNull(synced.error)
        assertEquals(1L, synced.appearance!!.revision)
        // Fresh AppearanceStore instances read what the sync stored on disk, not the model's
        // state.
        assertEquals("upload:$sha", AppearanceStore(app).load()!!.banner)
        assertArrayEquals(art, (AppearanceStore(app).image("upload:$sha") as File).readBytes())

        // Background sync: a catalogue still carrying a demo channel is refused, no error shown.
        catalog = MockResponse().setBody(catalogJson(3, "demo-uno", demo = true))
        appearance = MockResponse().setResponseCode(204)
        // A refused sync the user didn't start sets updateError but leaves error null, and the
        // catalogue stays at revision 2.
        val refused = model.syncAndWait(userInitiated = false)
        assertTrue("/tv/family/catalog?revision=2" in paths)
        assertTrue(refused.updateError)
        assertNull(refused.error)
        assertEquals(2L, refused.revision)
        assertEquals(listOf("nuevo-dos", "nuevo-uno"), refused.channels.map { it.id }.sorted())

        // User sync against an unavailable service keeps the catalogue and reports the failure.
        catalog = MockResponse().setResponseCode(503)
        // A failed sync the user started also sets error, while the stored catalogue and
        // appearance stay as they were.
        val failed = model.syncAndWait(userInitiated = true)
        assertTrue(failed.updateError)
        assertNotNull(failed.error)
        assertEquals(2L, failed.revision)
        assertEquals(listOf("nuevo-dos", "nuevo-uno"), runBlocking { app.database.catalog().channels() }.map { it.id }.sorted())
        assertEquals(1L, AppearanceStore(app).load()!!.revision)
    }
}
