/*
 * Click handler for a home card. It records the card's id as the focus target and the active card,
 * and switches the section to "Canales". It also resets the query, the filters, the last selection
 * and the highlight.
 */
package com.draranix.mardinitv

import androidx.compose.runtime.MutableState

internal class TvAppCardClick(
    private val card: HomeCard,
    private val homeFocusIdState: MutableState<String>,
    private val focusPendingState: MutableState<Boolean>,
    private val activeCardIdState: MutableState<String?>,
    private val sectionState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val countryState: MutableState<String?>,
    private val categoryState: MutableState<String?>,
    private val languageState: MutableState<String?>,
    private val lastSelectedIdState: MutableState<String?>,
    private val highlightedState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        homeFocusIdState.value = card.id
        focusPendingState.value = true
        activeCardIdState.value = card.id
        sectionState.value = "Canales"
        queryState.value = ""
        // The country, category and language filters get an empty string rather than null, while
        // the last selection and the highlight become null.
        countryState.value = ""
        categoryState.value = ""
        languageState.value = ""
        lastSelectedIdState.value = null
        highlightedState.value = null
    }
}
