/*
 * Receives string events from the YouTube page's JavaScript and turns them into playback state,
 * status text and problem callbacks. JavaScript interface calls arrive off the main thread, so
 * each event is posted to the WebView's thread before it touches state or the view.
 */
package com.draranix.mardinitv

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

class YouTubeEventBridge(
    private val view: WebView,
    private val readyState: MutableState<Boolean>,
    private val requestedState: State<String>,
    private val playingState: MutableState<Boolean>,
    private val statusState: MutableState<String>,
    private val problemState: State<() -> Unit>
) {
    @JavascriptInterface
    fun event(value: String) {
        view.post {
            if (value.length < 30) Log.i("MardiniPlayback", "youtube $value")
            when {
                value == "ready" -> {
                    readyState.value = true
                    // Once the page reports ready, the requested value is passed to setVideo as a
                    // JSON-quoted string, so quotes or backslashes in it can't break the script.
                    view.evaluateJavascript("setVideo(${JSONObject.quote(requestedState.value)})", null)
                }
                value == "playing" -> {
                    playingState.value = true
                    statusState.value = "EN VIVO"
                }
                value == "paused" -> playingState.value = false
                value == "ended" -> {
                    playingState.value = false
                    statusState.value = "La emisión ha terminado"
                    problemState.value.invoke()
                }
                value == "blocked" -> {
                    statusState.value = "Pulsa Reproducir para iniciar YouTube"
                    problemState.value.invoke()
                }
                value.startsWith("error:") -> {
                    playingState.value = false
                    // The code after the colon picks the message. For example, "error:150" gives
                    // the text saying the channel does not allow embedded playback, and any
                    // unknown code gets the generic message.
                    statusState.value = when (value.substringAfter(':')) {
                        "100" -> "Esta emisión ya no está disponible"
                        "101", "150" -> "Este canal no permite reproducción integrada"
                        "153" -> "YouTube rechazó la identificación de la aplicación"
                        else -> "No se pudo reproducir YouTube"
                    }
                    problemState.value.invoke()
                }
            }
        }
    }
}
