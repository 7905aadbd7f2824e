/*
 * Turns remote-control key events during playback into channel switching, opening the actions menu
 * and media play/pause signals, and returns true when it consumes the key. Branches are checked in
 * order, so channel keys win over everything else. D-pad and select keys return false while the
 * actions menu or YouTube interaction is active. Media keys are published as a key code plus a
 * counter that goes up on each press, so observers also see repeated presses of the same key.
 */
package com.draranix.mardinitv

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

internal class PlaybackKeyHandler(
        private val onNext: () -> Unit,
        private val onPrevious: () -> Unit,
        private val actionsState: MutableState<Boolean>,
        private val youtubeInteractionState: MutableState<Boolean>,
        private val mediaKeyState: MutableIntState,
        private val mediaTickState: MutableIntState
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val key = event.nativeKeyEvent
        return when {
            // Channel keys always switch channels, even while the actions menu is open
            key.keyCode == NativeKeyEvent.KEYCODE_CHANNEL_UP ||
                    key.keyCode == NativeKeyEvent.KEYCODE_CHANNEL_DOWN -> {
                // Only the first ACTION_DOWN acts; repeats from a held key and the ACTION_UP are
                // still consumed, so they don't reach other handlers.
                if (key.action == NativeKeyEvent.ACTION_DOWN && key.repeatCount == 0) {
                    if (key.keyCode == NativeKeyEvent.KEYCODE_CHANNEL_UP) onNext() else onPrevious()
                }
                true
            }
            !actionsState.value &&
                    !youtubeInteractionState.value &&
                    key.keyCode in listOf(NativeKeyEvent.KEYCODE_DPAD_UP, NativeKeyEvent.KEYCODE_DPAD_DOWN) -> {
                if (key.action == NativeKeyEvent.ACTION_DOWN && key.repeatCount == 0) {
                    // D-pad up goes to the previous channel while CHANNEL_UP goes to the next, so
                    // the two directions are mirrored.
                    if (key.keyCode == NativeKeyEvent.KEYCODE_DPAD_UP) onPrevious() else onNext()
                }
                true
            }
            !actionsState.value &&
                    !youtubeInteractionState.value &&
                    key.keyCode in listOf(
                    NativeKeyEvent.KEYCODE_ENTER,
                    NativeKeyEvent.KEYCODE_DPAD_CENTER,
                    NativeKeyEvent.KEYCODE_MENU,
                    NativeKeyEvent.KEYCODE_INFO
            ) -> {
                if (key.action == NativeKeyEvent.ACTION_DOWN && key.repeatCount == 0) {
                    actionsState.value = true
                }
                true
            }
            key.keyCode in listOf(
                    NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                    NativeKeyEvent.KEYCODE_MEDIA_PLAY,
                    NativeKeyEvent.KEYCODE_MEDIA_PAUSE
            ) -> {
                // Repeats are not filtered in this branch: each ACTION_DOWN raises the tick. For
                // example, two PLAY_PAUSE presses leave the same key code but raise the tick by 2.
                if (key.action == NativeKeyEvent.ACTION_DOWN) {
                    mediaKeyState.intValue = key.keyCode
                    mediaTickState.intValue = mediaTickState.intValue + 1
                }
                true
            }
            else -> false
        }
    }
}
