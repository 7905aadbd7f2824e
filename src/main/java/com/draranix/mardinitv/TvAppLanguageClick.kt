/*
 * Callback that sets the language filter to one value and clears the last selected id and the
 * highlight.
 */
package com.draranix.mardinitv

import androidx.compose.runtime.MutableState

internal class TvAppLanguageClick(
    private val value: String,
    private val languageState: MutableState<String?>,
    private val lastSelectedIdState: MutableState<String?>,
    private val highlightedState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        languageState.value = value
        lastSelectedIdState.value = null
        highlightedState.value = null
    }
}
