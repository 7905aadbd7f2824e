/*
 * Wraps the top-level navigate function as a callback that takes the next section name. It passes
 * that name as the last argument, along with the captured keyboard controller, focus manager,
 * model and states.
 */
package com.draranix.mardinitv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class TvAppNavigate(
    private val keyboard: SoftwareKeyboardController?,
    private val inputFocus: FocusManager,
    private val model: TvModel,
    private val sectionState: MutableState<String>,
    private val focusPendingState: MutableState<Boolean>,
    private val activeCardIdState: MutableState<String?>,
    private val queryState: MutableState<String>,
    private val countryState: MutableState<String?>,
    private val categoryState: MutableState<String?>,
    private val languageState: MutableState<String?>,
    private val lastSelectedIdState: MutableState<String?>,
    private val highlightedState: MutableState<String?>,
) : (String) -> Unit {
    /**
     * The states are passed as holders, so navigate can directly update the section, focus flag,
     * active card, query, filters, selection and highlight.
     */
    override fun invoke(next: String) =
        navigate(
            keyboard,
            inputFocus,
            model,
            sectionState,
            focusPendingState,
            activeCardIdState,
            queryState,
            countryState,
            categoryState,
            languageState,
            lastSelectedIdState,
            highlightedState,
            next,
        )
}
