/*
 * Opens channels from the Canales list of MainActivity and checks the player. The tests cover
 * falling through unreachable sources to a no-signal message, and channel keys wrapping around a
 * list narrowed by search. They also check that Back returns to the list and that the YouTube
 * WebView bridge sends the video id when the player reports ready. choose navigates, optionally
 * searches and waits for the player tag. The tests advance Robolectric's main-looper clock by hand
 * so delayed and posted work runs.
 */
package com.draranix.mardinitv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-port")
class PlayerTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    /**
     * Joins the status node's text parts into one string for comparison.
     */
    private fun status() = compose.onNodeWithTag("player-status").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    /** Opens Canales (optionally searching) and clicks the channel's row. */
    private fun choose(id: String, query: String = "") {
        compose.onNodeWithTag("nav-Canales").performClick()
        if (query.isNotEmpty()) compose.onNodeWithTag("search-field").performTextInput(query)
        compose.waitUntil(20_000) { shown(hasTestTag("channel-$id")) }
        compose.onNodeWithTag("channel-$id").performClick()
        compose.waitUntil(5_000) { shown(hasTestTag("player")) }
    }

    @Test
    fun unreachableSourcesMoveOnThenShowMessage() {
        // Both sources (hls, mp4) are on unreachable *.example hosts: DNS fails at once here.
        choose("noticias-levante", "Levante")
        // Caps the loop at 30 seconds of real time, since fake-clock steps alone do not bound it.
        val end = System.currentTimeMillis() + 30_000
        while (status() != NO_SIGNAL && System.currentTimeMillis() < end) {
            // Media3 retries with delays on the shared fake clock; move it on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            // A short real sleep gives work on other threads time to report back between clock
            // steps.
            Thread.sleep(5)
            compose.waitForIdle()
        }
        assertEquals(NO_SIGNAL, status())
        // One player per source, each failing with a network error before the message.
        val errors = ShadowLog.getLogsForTag("MardiniPlayback").map { it.msg }.filter { it.startsWith("native error=") }
        // Expects exactly two identical error lines, one for each source, and no others.
        assertEquals(listOf("native error=2001", "native error=2001"), errors)
    }

    @Test
    fun channelKeysWrapAroundAndBackCloses() {
        // The list is sorted by name: Mundo al Día, Noticias del Levante, Noticias Sur 24 (last).
        choose("noticias-sur-24", "Noticias")
        fun press(key: Key, name: String) {
            compose.onNodeWithTag("player").performKeyInput { pressKey(key) }
            compose.onNodeWithText(name).assertIsDisplayed()
        }
        // From the last channel, ChannelUp wraps to the first, and ChannelDown below wraps back to
        // the last.
        press(Key.ChannelUp, "Mundo al Día")
        press(Key.ChannelDown, "Noticias Sur 24")
        // The direction keys repeat the same moves: down steps forward like ChannelUp, and up
        // steps back like ChannelDown.
        press(Key.DirectionDown, "Mundo al Día")
        press(Key.DirectionUp, "Noticias Sur 24")
        Espresso.pressBack()
        compose.waitForIdle()
        compose.onNodeWithTag("channel-list").assertIsDisplayed()
        // The list shows the row of the channel that was last playing.
        compose.onNodeWithTag("channel-noticias-sur-24").assertIsDisplayed()
    }

    @Test
    fun youtubeReadySendsVideoId() {
        choose("estadio-norte")
        // Searches the view tree depth-first and returns the first WebView it finds.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val web = find(compose.activity.window.decorView)!!
        val shadow = shadowOf(web)
        (shadow.getJavascriptInterface("MardiniEvents") as YouTubeEventBridge).event("ready")
        // Runs the main-looper task that evaluates the script after the ready event.
        shadowOf(Looper.getMainLooper()).idle()
        // The video id is passed quoted inside a setVideo call.
        assertEquals("setVideo(\"Xy12_Zw34-q\")", shadow.lastEvaluatedJavascript)
    }

    private companion object {
        const val NO_SIGNAL = "No se pudo reproducir este canal. Prueba otro canal."
    }
}
