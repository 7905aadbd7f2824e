/*
 * Checks how AppearanceStore installs an appearance JSON whose card art is fetched from a
 * MockWebServer over HTTPS, and that the result persists to a fresh store. Art named
 * "upload:<sha>" is requested at the endpoint path plus "/art/<sha>". The test computes the
 * SHA-256 hex itself and serves either matching or different bytes. A mismatch must throw
 * IOException, keep the previously installed appearance and leave no file for that image.
 */
package com.draranix.mardinitv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppearanceStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val https = HttpsServer()
    private val endpoint = UpdateEndpoint("https://updates.example/tv/family")

    @After
    fun close() = https.close()

    /**
     * Lower-case two-digit hex per byte, so the 32-byte digest becomes 64 characters, the form
     * used after "upload:".
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * A minimal schema-1 appearance with one enabled card; only the revision and the card's image
     * vary between calls.
     */
    private fun appearance(revision: Int, image: String) = """{"schemaVersion":1,"revision":$revision,
        "banner":"builtin:banner","bannerFocus":0.5,"cards":[{"id":"cine","title":"Cine","subtitle":"",
        "image":"$image","category":"Cine","language":"","enabled":true}]}"""

    /**
     * Each call queues one response, which the next request to the server receives.
     */
    private fun serveArt(bytes: ByteArray) = https.server.enqueue(MockResponse().setBody(Buffer().write(bytes)))

    @Test
    fun keptArtAndAppearanceAreLoadedByTheNextStore() {
        val art = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0, 1, 2, 3)
        val sha = sha256(art)
        serveArt(art)

        val installed = AppearanceStore(context).installFromEndpoint(appearance(3, "upload:$sha"), endpoint, https.client)

        // The art path is built from the endpoint's path "/tv/family" plus "/art/" and the hash.
        assertEquals("/tv/family/art/$sha", https.server.takeRequest().path)
        // A new instance shows the appearance and art were persisted, not just held in memory.
        val next = AppearanceStore(context)
        assertEquals(installed, next.load())
        assertEquals(3L, next.load()?.revision)
        assertArrayEquals(art, (next.image("upload:$sha") as File).readBytes())
    }

    @Test
    fun artWhoseHashDiffersIsRefusedAndThePreviousAppearanceStays() {
        val store = AppearanceStore(context)
        // This first install refers to a builtin image, so no art response is queued for it; its
        // result is the state that must survive the failed install.
        val kept = store.installFromEndpoint(appearance(1, "builtin:news"), endpoint, https.client)
        val sha = sha256("expected".toByteArray())
        serveArt("tampered".toByteArray())

        assertThrows(IOException::class.java) {
            store.installFromEndpoint(appearance(2, "upload:$sha"), endpoint, https.client)
        }

        // A fresh store still loads revision 1 after the failed revision 2 install.
        assertEquals(kept, AppearanceStore(context).load())
        assertFalse((store.image("upload:$sha") as File).exists())
    }
}
