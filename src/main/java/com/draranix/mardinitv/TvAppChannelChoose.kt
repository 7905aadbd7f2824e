/*
 * Wraps the top-level choose function as a no-argument callback. It captures one channel along
 * with the keyboard controller, the focus manager, the filtered list, the model and the mutable
 * states that choose needs.
 */
package com.draranix.mardinitv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class TvAppChannelChoose(
    private val channel: Channel,
    private val keyboard: SoftwareKeyboardController?,
    private val inputFocus: FocusManager,
    private val filtered: List<Channel>,
    private val model: TvModel,
    private val playbackIdsState: MutableState<List<String>>,
    private val focusPendingState: MutableState<Boolean>,
    private val selectedIdState: MutableState<String?>,
    private val lastSelectedIdState: MutableState<String?>,
    private val sectionState: MutableState<String>,
    private val sourceIndexState: MutableIntState,
) : () -> Unit {
    /**
     * The states are passed as holders, not as values, so choose reads and writes their current
     * contents each time it runs. The channel is passed as the last argument.
     */
    override fun invoke() =
        choose(
            keyboard,
            inputFocus,
            filtered,
            model,
            playbackIdsState,
            focusPendingState,
            selectedIdState,
            lastSelectedIdState,
            sectionState,
            sourceIndexState,
            channel,
        )
}
