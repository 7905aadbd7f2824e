/*
 * Mirrors ExoPlayer events into Compose state holders so the UI can show the first frame, status
 * text, failure and playing flags. It also runs the current problem callback when playback ends or
 * fails. The callback is read from a State when the event fires, so a replaced callback takes
 * effect without re-registering the listener.
 */
package com.draranix.mardinitv

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class DirectPlayerListener(
    private val firstFrameState: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val statusState: MutableState<String>,
    private val problemState: State<() -> Unit>,
    private val failedState: MutableState<Boolean>,
    private val playingState: MutableState<Boolean>
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        firstFrameState.value = true
        Log.i("MardiniPlayback", "native first_frame")
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Other states, such as idle, keep the previous text, so an error message set in
        // onPlayerError stays visible.
        statusState.value = when (state) {
            Player.STATE_BUFFERING -> "Conectando…"
            // Whether the item is live is checked when READY is reached, so the label matches the
            // media item playing at that moment.
            Player.STATE_READY -> if (player.isCurrentMediaItemLive) "EN VIVO" else "Reproduciendo"
            Player.STATE_ENDED -> "La emisión ha terminado"
            else -> statusState.value
        }
        if (state == Player.STATE_ENDED) problemState.value.invoke()
    }

    override fun onPlayerError(error: PlaybackException) {
        failedState.value = true
        statusState.value = "Señal no disponible (${error.errorCode})"
        Log.i("MardiniPlayback", "native error=${error.errorCode}")
        problemState.value.invoke()
    }

    override fun onIsPlayingChanged(value: Boolean) {
        playingState.value = value
    }
}
