/*
 * Renders one row of a lazy channel list: attaches a focus requester so focus can return to the
 * last selected channel or start on the first row, and passes the favorite flag plus remembered
 * highlight and choose handlers.
 */
package com.draranix.mardinitv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class ChannelListItem(
    private val items: List<Channel>,
    private val restoreFocus: FocusRequester,
    private val firstFocus: FocusRequester,
    private val state: AppState,
    private val keyboard: SoftwareKeyboardController?,
    private val inputFocus: FocusManager,
    private val playbackIds: MutableState<List<String>>,
    private val filtered: List<Channel>,
    private val selectedId: MutableState<String?>,
    private val lastSelectedId: MutableState<String?>,
    private val sourceIndex: MutableIntState,
    private val section: MutableState<String>,
    private val model: TvModel,
    private val highlighted: MutableState<String?>,
    private val focusPending: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val channel = items[index]
            // Order matters: the last selected channel wins over index 0, so if that channel is
            // row 0 it gets restoreFocus and firstFocus is attached to no row.
            val modifier = when {
                channel.id == lastSelectedId.value -> Modifier.focusRequester(restoreFocus)
                index == 0 -> Modifier.focusRequester(firstFocus)
                else -> Modifier
            }
            // The highlight handler is remembered per channel only; the choose handler is keyed on
            // state holder objects, so changing their values does not rebuild it.
            ChannelRow(channel, state.favorites.contains(channel.id), modifier, remember(channel) { TvAppChannelHighlight(channel, highlighted) }, remember(channel, keyboard, inputFocus, playbackIds, filtered, selectedId, lastSelectedId, sourceIndex, section, model) { TvAppChannelChoose(channel, keyboard, inputFocus, filtered, model, playbackIds, focusPending, selectedId, lastSelectedId, section, sourceIndex) })
        }
}
