/*
 * Tears down native playback when its Compose effect is disposed. The lifecycle observer and the
 * player listener are detached first, so no callbacks reach released objects. Then the session is
 * released, and the player last.
 */
package com.draranix.mardinitv

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession

class PlayerDisposable(
        private val owner: LifecycleOwner,
        private val observer: LifecycleEventObserver,
        private val player: ExoPlayer,
        private val listener: Player.Listener,
        private val session: MediaSession
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        player.removeListener(listener)
        session.release()
        player.release()
        Log.i("MardiniPlayback", "native released")
    }
}
