/*
 * Renders one language action in a lazy list, labelled through languageLabel, marked selected when
 * its code equals language.value, and given a remembered TvAppLanguageClick handler.
 */
package com.draranix.mardinitv

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal class LanguageTileItem(
    private val items: List<String>,
    private val language: MutableState<String?>,
    private val lastSelectedId: MutableState<String?>,
    private val languageFocus: FocusRequester,
    private val tv: Boolean,
    private val highlighted: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val code = items[index]
            val label = languageLabel(code)
            // Only the empty code takes languageFocus and gets tag language-all, while e.g. code
            // de gets language-de; height is 37 dp on TV and 48 dp otherwise.
            TvAction(label, remember(language, code, lastSelectedId) { TvAppLanguageClick(code, language, lastSelectedId, highlighted) }, (if (code.isEmpty()) Modifier.focusRequester(languageFocus) else Modifier).height(if (tv) 37.dp else 48.dp).testTag("language-${code.ifEmpty { "all" }}"), language.value == code)
        }
}
