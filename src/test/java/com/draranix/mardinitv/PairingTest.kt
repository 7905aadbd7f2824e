/*
 * Drives TvModel's pairing with a service played by a MockWebServer over HTTPS. serve installs a
 * dispatcher that answers the pairing start with fixed id "p1" and a secret, then hands each
 * authorised poll the next scripted response. It returns 204 under "/tv/family/" and 404 for any
 * other path. Every requested path is recorded in paths, and one test also collects every state
 * emitted. Each test starts from cleared preferences and a model that has finished loading.
 */
package com.draranix.mardinitv

import androidkeystore.AndroidKeyStoreStub
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.datastore.preferences.core.edit
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Each poll waits 3 s of real time in the app, so these tests take a few seconds. */
@RunWith(AndroidJUnit4::class)
class PairingTest {
    private val https = HttpsServer()
    /**
     * A copy-on-write list because the server records paths from its own threads while the test
     * reads them.
     */
    private val paths = CopyOnWriteArrayList<String>()
    /**
     * Unconfined starts the collector at once in the launching thread, so it is subscribed before
     * pairing begins.
     */
    private val watcher = CoroutineScope(Dispatchers.Unconfined)
    private lateinit var model: TvModel

    @Before
    fun start() {
        AndroidKeyStoreStub.install()
        val app = ApplicationProvider.getApplicationContext<MardiniApplication>()
        // The DataStore is one per process, so a link kept by an earlier test would still be there.
        runBlocking { app.preferences.edit { it.clear() } }
        model = TvModel(app, https.client)
        model.awaitState { !it.loading }
    }

    @After
    fun close() {
        watcher.cancel()
        https.close()
    }

    /** Answers the pairing start, then [polls] in turn; the catalogue and appearance have nothing newer. */
    private fun serve(vararg polls: MockResponse) {
        // Polls are handed out in order, one per matching request.
        val pending = ArrayDeque(polls.toList())
        https.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!.also(paths::add)
                return when {
                    // An expiry of Long.MAX_VALUE keeps the pairing from expiring during the test.
                    path == "/tv/pair" && request.method == "POST" -> MockResponse().setBody(
                        """{"id":"p1","code":"123456","secret":"s3cret","expiresAt":${Long.MAX_VALUE}}"""
                    )
                    // A poll counts only with the bearer secret from the start response; other
                    // requests fall through to 404.
                    path == "/tv/pair/p1" && request.getHeader("Authorization") == "Bearer s3cret" ->
                        synchronized(pending) { pending.removeFirst() }
                    // Catalogue and appearance requests get 204, so syncing finds nothing newer.
                    path.startsWith("/tv/family/") -> MockResponse().setResponseCode(204)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }

    private fun storedToken() = runBlocking { model.prefs.data.first()[model.tokenKey] }

    @Test
    fun approvedCodeLinksWithASealedTokenAndUnlinkEndsIt() {
        // The first poll answers 202 and the second carries the token, so linking takes two polls,
        // about 6 seconds, within the 20-second wait.
        serve(MockResponse().setResponseCode(202), MockResponse().setBody("""{"token":"plain-token"}"""))
        // The sync that follows linking replaces the notice at once, so every state is recorded.
        val seen = CopyOnWriteArrayList<AppState>()
        watcher.launch { model.state.collect(seen::add) }

        model.startPairing(https.base)
        // Waits for both the linked state and the link notice, which may already have been
        // replaced by the time the model is checked.
        model.awaitState(20_000) { state -> state.linked && seen.any { it.notice == "TV vinculada" } }

        val linked = seen.first { it.notice == "TV vinculada" }
        assertTrue(linked.linked)
        assertEquals(https.base, linked.server)
        val token = storedToken()
        assertFalse(token.isNullOrBlank())
        // The stored value must not be the token as served.
        assertNotEquals("plain-token", token)
        // Let the sync that follows linking finish before going on.
        model.awaitState { paths.any { p -> p.startsWith("/tv/family/appearance") } && !it.syncing }

        model.unlink()
        model.awaitState { !it.linked && it.notice == "TV desvinculada" }
        assertNull(storedToken())
    }

    @Test
    fun refusedAddressOrEndedPairingLeavesTheMessageAndNoLink() {
        // A plain http address is refused before any request reaches the server, as requestCount 0
        // confirms.
        model.startPairing("http://localhost:${https.server.port}")
        val plain = model.awaitState { it.error != null }
        assertEquals("Introduce la dirección HTTPS del servicio", plain.error)
        assertFalse(plain.linked)
        assertEquals(0, https.server.requestCount)

        // A 410 on the first poll ends the pairing with its own message and stores no token.
        serve(MockResponse().setResponseCode(410))
        model.startPairing(https.base)
        val ended = model.awaitState(20_000) { it.error == "La vinculación terminó; genera otro código" }
        assertFalse(ended.linked)
        assertNull(storedToken())
    }
}
