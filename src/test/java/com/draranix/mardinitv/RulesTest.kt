/*
 * Unit tests of the app's pure rules, run under Robolectric: catalogue and appearance parsing with
 * its refusals, HTTPS URL checks, channel filtering and language ordering, wrap-around channel
 * stepping, the update client's handling of HTTP answers from an HTTPS MockWebServer, and the
 * remote-control key handler. Each refusal case builds valid JSON through a helper and overrides
 * one default argument, so a failure points at that one rule.
 */
package com.draranix.mardinitv

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.mockwebserver.MockResponse
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private fun refused(label: String, block: () -> Any?) {
        // Passes only when the block throws IllegalArgumentException or JSONException. The
        // AssertionError from fail is neither, so an accepted input fails the test, and any other
        // exception escapes and fails it too.
        try { block(); fail("accepted: $label") } catch (_: IllegalArgumentException) {} catch (_: JSONException) {}
    }

    /**
     * Fills the remaining Channel fields with fixed values (category "Noticias", false flags,
     * "[]"), so only id, name, country and languages vary between test channels.
     */
    private fun channel(id: String, name: String = id, country: String = "", languages: String = "") =
        Channel(id, name, country, languages, "Noticias", "", false, false, false, "", "[]")

    @Test
    fun catalogueAndAppearanceRefusals() {
        val source = """{"type":"hls","url":"https://live.example/a.m3u8"}"""
        // With every default the result is a valid two-channel catalogue; e.g. second = "a" gives
        // both channels the id "a".
        fun catalog(schema: Int = 1, second: String = "b", src: String = source, logo: String = "https://img.example/a.png") =
            """{"schemaVersion":$schema,"revision":3,"updatedAt":"x","channels":[
              {"id":"a","name":"A","logo":"$logo","sources":[$src]},{"id":"$second","name":"B","sources":[$source]}]}"""
        assertEquals(listOf("a", "b"), parseCatalog(catalog()).channels.map { it.id })
        refused("schema 2") { parseCatalog(catalog(schema = 2)) }
        refused("duplicate id") { parseCatalog(catalog(second = "a")) }
        // Source rules cover both type and scheme: an rtmp type is refused even over https, and an
        // hls URL over plain http is refused.
        refused("rtmp source") { parseCatalog(catalog(src = """{"type":"rtmp","url":"https://live.example/a"}""")) }
        refused("http source") { parseCatalog(catalog(src = """{"type":"hls","url":"http://live.example/a.m3u8"}""")) }
        refused("short youtube id") { parseCatalog(catalog(src = """{"type":"youtube","url":"abc"}""")) }
        refused("http logo") { parseCatalog(catalog(logo = "http://img.example/a.png")) }

        // The second card is always disabled and its image is "upload:" plus 64 lowercase hex
        // characters, so the enabled argument alone decides whether any card is enabled.
        fun appearance(schema: Int = 1, banner: String = "builtin:banner", secondId: String = "b", enabled: Boolean = true,
                       title: String = "Uno", pad: String = "") =
            """{"schemaVersion":$schema,"revision":2,"banner":"$banner","bannerFocus":0.5,"cards":[
              {"id":"a","title":"$title","subtitle":"","image":"builtin:news","category":"","language":"","enabled":$enabled},
              {"id":"$secondId","title":"Dos","subtitle":"","image":"upload:${"a".repeat(64)}","category":"","language":"","enabled":false}]}$pad"""
        assertEquals(2, parseAppearance(appearance()).cards.size)
        refused("schema 2") { parseAppearance(appearance(schema = 2)) }
        refused("unknown builtin") { parseAppearance(appearance(banner = "builtin:nope")) }
        refused("uppercase upload") { parseAppearance(appearance(banner = "upload:${"A".repeat(64)}")) }
        refused("duplicate card") { parseAppearance(appearance(secondId = "a")) }
        refused("no enabled card") { parseAppearance(appearance(enabled = false)) }
        refused("81-char title") { parseAppearance(appearance(title = "t".repeat(81))) }
        // The padding is whitespace and keeps the JSON valid, so only size can cause the refusal:
        // 65,536 spaces plus the document exceed 64 KiB.
        refused("over 64 KiB") { parseAppearance(appearance(pad = " ".repeat(64 * 1024))) }
    }

    @Test
    fun httpsFilteringLanguagesAndStepping() {
        assertTrue(validHttps("https://live.example/a.m3u8"))
        assertFalse(validHttps("http://live.example/a.m3u8"))
        // User credentials in the authority, or a fragment, each make an otherwise valid https URL
        // invalid.
        assertFalse(validHttps("https://user:pw@live.example/a.m3u8"))
        assertFalse(validHttps("https://live.example/a.m3u8#frag"))

        val arab = channel("a", "Noticias Árabe", "Líbano", "árabe, turco")
        val english = channel("e", "World News", "Reino Unido", "inglés, alemán")
        val none = channel("n", "Sin idioma", "España")
        val all = listOf(arab, english, none)
        // The query is trimmed, split on runs of spaces and matched without regard to case or
        // accents: "ARABE" matches "Árabe" in the name and "libano" matches "Líbano" in the
        // country.
        assertEquals(listOf(arab), filterChannels(all, Filters(query = "  ARABE   libano ")))
        // Every word must match: "arabe" finds the first channel, but "madrid" matches no field,
        // so the result is empty.
        assertEquals(emptyList<Channel>(), filterChannels(all, Filters(query = "arabe madrid")))
        // The unspecified-language filter keeps only channels whose languages string is empty.
        assertEquals(listOf(none), filterChannels(all, Filters(language = unspecifiedLanguage)))

        val withÉ = channel("x", languages = "éuskera")
        // Expected order: an empty entry first, then español, inglés and árabe in that order
        // (español appears although no channel lists it), then the rest alphabetically with
        // accents ignored, so "éuskera" falls between "alemán" and "turco".
        assertEquals(listOf("", "español", "inglés", "árabe", "alemán", "éuskera", "turco"),
            orderedLanguages(listOf(arab, english, withÉ)))
        // A channel with no languages adds unspecifiedLanguage, which comes after every named
        // language.
        assertEquals(unspecifiedLanguage, orderedLanguages(all).last())

        val ids = listOf("a", "b", "c")
        // Stepping wraps: forward from the last id gives the first, and backward from the first
        // gives the last.
        assertEquals("a", stepChannel(ids, "c", 1))
        assertEquals("c", stepChannel(ids, "a", -1))
        // An id not in the list steps from outside it: +1 lands on the first and -1 on the last.
        // An empty list gives null.
        assertEquals("a", stepChannel(ids, "zz", 1))
        assertEquals("c", stepChannel(ids, "zz", -1))
        assertNull(stepChannel(emptyList(), "a", 1))
    }

    @Test
    fun updateClientAnswers() {
        HttpsServer().use { server ->
            val client = UpdateClient(server.client)
            // The requested path is the endpoint path plus /catalog or /appearance, with the known
            // revision as a query. HttpsServer's interceptor sends updates.example to the local
            // server.
            val endpoint = UpdateEndpoint("https://updates.example/tv/family")
            server.server.enqueue(MockResponse().setResponseCode(204))
            // Both 204 and 304 give null instead of throwing.
            assertNull(client.catalog(endpoint, 1))
            server.server.enqueue(MockResponse().setResponseCode(304))
            assertNull(client.appearance(endpoint, 1))
            assertEquals("/tv/family/catalog?revision=1", server.server.takeRequest().path)
            assertEquals("/tv/family/appearance?revision=1", server.server.takeRequest().path)
            // Both 401 and 403 must raise UpdateAuthorizationException rather than a refusal
            // exception.
            for (code in listOf(401, 403)) {
                server.server.enqueue(MockResponse().setResponseCode(code))
                try { client.catalog(endpoint, 1); fail("$code accepted") } catch (_: UpdateAuthorizationException) {}
            }
            // The body is 65,538 bytes: two braces around 64 KiB of spaces. It is sent once with a
            // Content-Length and once in 4096-byte chunks with no declared length, so the limit
            // must hold both on the header and while reading.
            val big = "{" + " ".repeat(64 * 1024) + "}"
            server.server.enqueue(MockResponse().setBody(big))
            refused("declared oversized") { client.appearance(endpoint, 0) }
            server.server.enqueue(MockResponse().setChunkedBody(big, 4096))
            refused("streamed oversized") { client.appearance(endpoint, 0) }
            server.server.enqueue(MockResponse().setBody("""{"schemaVersion":1,"revision":4,"updatedAt":"x","channels":[]}"""))
            // With known revision 5, a catalogue of revision 4 is refused instead of being
            // returned.
            refused("older revision") { client.catalog(endpoint, 5) }
        }
    }

    @Test
    fun playbackKeys() {
        var next = 0
        var previous = 0
        val actions = mutableStateOf(false)
        val youtube = mutableStateOf(false)
        val mediaKey = mutableIntStateOf(0)
        val tick = mutableIntStateOf(0)
        // The handler takes the next and previous callbacks plus four state holders it writes:
        // actions shown, a youtube flag, and the last media key with a counter.
        val handler = PlaybackKeyHandler({ next++ }, { previous++ }, actions, youtube, mediaKey, tick)
        fun press(code: Int, repeat: Int = 0, action: Int = NativeKeyEvent.ACTION_DOWN) =
            handler(KeyEvent(NativeKeyEvent(0L, 0L, action, code, repeat)))

        // CHANNEL_UP is consumed on every event, but only a first key-down steps. The repeat and
        // the key-up are swallowed without calling next or previous.
        assertTrue(press(NativeKeyEvent.KEYCODE_CHANNEL_UP))
        assertTrue(press(NativeKeyEvent.KEYCODE_CHANNEL_UP, repeat = 1))
        assertTrue(press(NativeKeyEvent.KEYCODE_CHANNEL_DOWN, action = NativeKeyEvent.ACTION_UP))
        assertEquals(1 to 0, next to previous)

        // While the actions panel is hidden, DPAD_UP steps to the previous channel.
        assertTrue(press(NativeKeyEvent.KEYCODE_DPAD_UP))
        assertEquals(1 to 1, next to previous)
        // DPAD_CENTER opens the actions panel. Once it is open, up and down return false and don't
        // step, so they are left for the panel's own focus handling.
        assertTrue(press(NativeKeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(actions.value)
        assertFalse(press(NativeKeyEvent.KEYCODE_DPAD_DOWN))
        assertFalse(press(NativeKeyEvent.KEYCODE_DPAD_UP))
        assertEquals(1 to 1, next to previous)
        actions.value = false
        assertTrue(press(NativeKeyEvent.KEYCODE_MENU))
        assertTrue(actions.value)

        // Media keys are stored with a tick that rises on every event, repeats included, so a
        // repeated press of the same key still changes state; after two events here, the tick is
        // 2.
        assertTrue(press(NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertTrue(press(NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, repeat = 2))
        assertEquals(NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to 2, mediaKey.intValue to tick.intValue)
    }
}
