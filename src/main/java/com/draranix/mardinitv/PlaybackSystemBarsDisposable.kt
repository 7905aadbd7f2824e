/*
 * On non-TV devices, shows the system bars again when the playback effect is disposed; on TV, or
 * with no controller, disposal does nothing.
 */
package com.draranix.mardinitv

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class PlaybackSystemBarsDisposable(
        private val tv: Boolean,
        private val controller: WindowInsetsControllerCompat?
) : DisposableEffectResult {
    override fun dispose() {
        if (!tv) controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
