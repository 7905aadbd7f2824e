/*
 * Renders one category-grid tile: chooses whether it takes the home focus requester, sizes it for
 * TV or touch, shows its categoryCounts entry or 0, and attaches a remembered TvAppCardClick.
 */
package com.draranix.mardinitv

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

internal class CategoryGridItem(
    private val items: List<HomeCard>,
    private val cards: List<HomeCard>,
    private val homeFocus: FocusRequester,
    private val art: AppearanceStore,
    private val categoryCounts: Map<String, Int>,
    private val tv: Boolean,
    private val tileHeight: Float,
    private val homeFocusId: MutableState<String>,
    private val activeCardId: MutableState<String?>,
    private val section: MutableState<String>,
    private val query: MutableState<String>,
    private val country: MutableState<String?>,
    private val category: MutableState<String?>,
    private val language: MutableState<String?>,
    private val lastSelectedId: MutableState<String?>,
    private val focusPending: MutableState<Boolean>,
    private val highlighted: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
            val card = items[index]
            // The tile whose id matches homeFocusId takes homeFocus; if no card in cards has that
            // id, index 0 takes it instead, e.g. a stale id leaves focus on the first tile.
            val modifier = (if (card.id == homeFocusId.value || (index == 0 && cards.none { it.id == homeFocusId.value })) Modifier.focusRequester(homeFocus) else Modifier)
            // The handler's remember keys are state holders, not their values, so it is rebuilt
            // only when the card or a holder object changes; off TV, ratio 1.6 makes a 160 dp wide
            // tile 100 dp tall.
            CategoryTile(card, art, categoryCounts[card.category] ?: 0, modifier.then(if (tv) Modifier.height(tileHeight.dp) else Modifier.aspectRatio(1.6f)), remember(homeFocusId, card, activeCardId, section, query, country, category, language, lastSelectedId) { TvAppCardClick(card, homeFocusId, focusPending, activeCardId, section, query, country, category, language, lastSelectedId, highlighted) })
        }
}
