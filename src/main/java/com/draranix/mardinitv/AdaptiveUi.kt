/*
 * Provides Compose building blocks that render one way on TV and another on touch screens,
 * choosing between them by reading LocalTvDevice. ArtinButton wraps either the TV Material button,
 * with focus colors and focus scaling, or a standard Material 3 button. BrowseLayout puts a header
 * above either a left-hand focusable menu beside the content (TV) or the content above a bottom
 * navigation bar (touch). Both navigation styles pass the chosen item's label string to navigate
 * and highlight the item whose label equals section. Because the default value is true, a caller
 * must provide false to get the touch variants.
 */
package com.draranix.mardinitv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button as MaterialButton
import androidx.compose.material3.ButtonDefaults as MaterialButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.LocalContentColor as TvLocalContentColor

/**
 * Any subtree without a provider sees true and renders the TV variants. Being a static local, a
 * change to the provided value recomposes the whole providing subtree rather than only its
 * readers.
 */
val LocalTvDevice: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * focusedColor, focusedContentColor and focusedScale are used only in the TV branch; on touch they
 * are ignored and content is always white on containerColor.
 */
@Composable
fun ArtinButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    containerColor: Color = panel,
    focusedColor: Color = Color.White,
    focusedContentColor: Color = ink,
    focusedScale: Float = 1.025f,
    content: @Composable RowScope.() -> Unit,
) {
    if (LocalTvDevice.current) {
        Button(
            onClick = onClick,
            modifier = modifier,
            shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
            scale = ButtonDefaults.scale(focusedScale = focusedScale),
            colors = ButtonDefaults.colors(
                containerColor = containerColor,
                contentColor = Color.White,
                focusedContainerColor = focusedColor,
                focusedContentColor = focusedContentColor,
            ),
            contentPadding = contentPadding,
            content = {
                // Let Material 3 content follow the TV button's focus-dependent content color
                CompositionLocalProvider(LocalContentColor provides TvLocalContentColor.current) { content() }
            },
        )
    } else {
        // The 48dp minimum height keeps a touch-sized target while still honouring the caller's
        // modifier and padding.
        MaterialButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 48.dp),
            shape = RoundedCornerShape(8.dp),
            colors = MaterialButtonDefaults.buttonColors(
                containerColor = containerColor,
                contentColor = Color.White,
            ),
            contentPadding = contentPadding,
            content = content,
        )
    }
}

/**
 * Highlighting works by string equality, so section must match a label exactly; for example,
 * picking the "Canales" entry calls navigate("Canales") and that entry is selected only when
 * section is "Canales".
 */
@Composable
fun BrowseLayout(
    section: String,
    navigate: (String) -> Unit,
    header: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (LocalTvDevice.current) {
        Column(Modifier.fillMaxSize()) {
            header()
            Row(
                Modifier.weight(1f).padding(start = 15.dp, end = 25.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // The rail has a fixed 165dp width, and its items are spaced 7dp apart.
                Column(Modifier.width(165.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // The TV menu includes "Buscar" and adds "Ajustes" separately below, whereas
                    // the touch bar puts "Ajustes" in its list and has no "Buscar" entry.
                    listOf("Inicio" to "⌂", "Canales" to "▤", "Favoritos" to "♡", "Recientes" to "◷", "Buscar" to "⌕")
                        .forEach { (item, icon) ->
                            TvAction("$icon   $item", { navigate(item) }, Modifier.fillMaxWidth().height(43.dp).testTag("nav-$item"), section == item)
                        }
                    // The weighted spacer takes the leftover height, which pins the settings entry
                    // to the bottom of the rail.
                    Spacer(Modifier.weight(1f))
                    TvAction("⚙   Ajustes", { navigate("Ajustes") }, Modifier.fillMaxWidth().height(42.dp).testTag("nav-Ajustes"), section == "Ajustes")
                }
                // The weight gives the content all the width left after the 165dp rail, the 24dp
                // gap and the row padding.
                Column(Modifier.weight(1f).fillMaxHeight()) { content() }
            }
        }
    } else {
        // Only the touch layout applies system-bar and keyboard insets; the TV branch fills the
        // screen without them.
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            header()
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) { content() }
            // Hide the bottom navigation while the keyboard is open
            if (WindowInsets.ime.getBottom(LocalDensity.current) == 0) {
                // Insets are zeroed because the enclosing column already applies safe-drawing
                // padding, so the bar would otherwise pad itself a second time.
                NavigationBar(Modifier.height(64.dp), containerColor = panel, windowInsets = WindowInsets(0, 0, 0, 0)) {
                    // Each item's click lambda is remembered per navigate and item, so
                    // recomposition keeps the same lambda instance for an item as long as those
                    // two inputs are unchanged.
                    listOf("Inicio" to "⌂", "Canales" to "▤", "Favoritos" to "♡", "Recientes" to "◷", "Ajustes" to "⚙")
                        .forEach { (item, icon) ->
                            NavigationBarItem(
                                selected = section == item,
                                onClick = remember(navigate, item) { { navigate(item) } },
                                icon = { Text(icon, fontSize = 21.sp) },
                                label = { Text(item, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = Color.White,
                                    selectedTextColor = Color.White,
                                    indicatorColor = violet,
                                    unselectedIconColor = muted,
                                    unselectedTextColor = muted,
                                ),
                                modifier = Modifier.testTag("nav-$item"),
                            )
                        }
                }
            }
        }
    }
}
