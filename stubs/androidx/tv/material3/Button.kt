// Stand-in for androidx.tv:tv-material, which no registry here serves: only the Button API that
// ArtinButton (AdaptiveUi.kt) calls, written from those calls on plain Compose foundation.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role

/** Content colour of the enclosing TV component; Button provides its current (focus-dependent) one. */
val LocalContentColor: ProvidableCompositionLocal<Color> = compositionLocalOf { Color.Black }

class ButtonShape(val shape: Shape)

class ButtonScale(val focusedScale: Float)

class ButtonColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

object ButtonDefaults {
    fun shape(shape: Shape): ButtonShape = ButtonShape(shape)

    fun scale(focusedScale: Float): ButtonScale = ButtonScale(focusedScale)

    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
    ): ButtonColors = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
}

/**
 * Focusable, clickable button: Enter, DPad-center and clicks call [onClick]; while focused it
 * scales to the focused scale and takes the focused colours.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: ButtonShape,
    scale: ButtonScale,
    colors: ButtonColors,
    contentPadding: PaddingValues,
    content: @Composable RowScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // Only focus changes the colours and scale here. The library Button also has pressed and
    // disabled states, which this stub never shows.
    val containerColor = if (focused) colors.focusedContainerColor else colors.containerColor
    val contentColor = if (focused) colors.focusedContentColor else colors.contentColor
    val currentScale = if (focused) scale.focusedScale else 1f
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        Row(
            modifier
                .graphicsLayer {
                    scaleX = currentScale
                    scaleY = currentScale
                }
                .clip(shape.shape)
                .background(containerColor, shape.shape)
                // clickable alone is not focusable in touch mode; a TV button always is (outer
                // focusProperties override the ones clickable sets).
                .focusProperties { canFocus = true }
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
