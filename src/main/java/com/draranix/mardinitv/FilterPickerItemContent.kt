/*
 * Draws one filter picker row as a full-width TvAction whose label is the string at the given
 * index.
 */
package com.draranix.mardinitv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.FilterPickerItemContent(
    items: List<String>,
    index: Int,
    onSelect: (String) -> Unit,
) {
    val value = items[index]
    // A click passes that same string to onSelect.
    TvAction(
        text = value,
        onClick = { onSelect(value) },
        modifier = Modifier.fillMaxWidth(),
    )
}
