/*
 * Callback that marks one channel as highlighted by storing its id in shared state.
 */
package com.draranix.mardinitv

import androidx.compose.runtime.MutableState

internal class TvAppChannelHighlight(
    private val channel: Channel,
    private val highlightedState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        highlightedState.value = channel.id
    }
}
