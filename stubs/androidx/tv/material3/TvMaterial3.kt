// Stand-in for androidx.tv.material3 (Google's repository is not reachable here): the members that
// the app calls, handing on to Compose Material 3. A focused control is outlined, as a TV shows it.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.material3.Button as M3Button
import androidx.compose.material3.ButtonDefaults as M3ButtonDefaults
import androidx.compose.material3.Icon as M3Icon
import androidx.compose.material3.IconButton as M3IconButton
import androidx.compose.material3.MaterialTheme as M3MaterialTheme
import androidx.compose.material3.Switch as M3Switch
import androidx.compose.material3.SwitchDefaults as M3SwitchDefaults
import androidx.compose.material3.Text as M3Text
import androidx.compose.material3.darkColorScheme as m3DarkColorScheme

@RequiresOptIn
annotation class ExperimentalTvMaterial3Api

/**
 * Plain Compose Material 3 aliases, whereas tv-material3 defines its own MaterialTheme,
 * ColorScheme and Typography types.
 */
typealias MaterialTheme = M3MaterialTheme
typealias Typography = androidx.compose.material3.Typography

/** Content takes the scheme's onBackground colour unless a surface gives another. */
@Composable
fun MaterialTheme(colorScheme: androidx.compose.material3.ColorScheme, content: @Composable () -> Unit) =
    M3MaterialTheme(colorScheme = colorScheme) {
        CompositionLocalProvider(LocalContentColor provides colorScheme.onBackground, content = content)
    }

fun darkColorScheme(
    primary: Color, onPrimary: Color, background: Color, onBackground: Color,
    surface: Color, onSurface: Color, surfaceVariant: Color
) = m3DarkColorScheme(
    primary = primary, onPrimary = onPrimary, background = background, onBackground = onBackground,
    surface = surface, onSurface = onSurface, surfaceVariant = surfaceVariant
)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = M3MaterialTheme.typography.bodyMedium
) = M3Text(
    text, modifier, color = color, fontSize = fontSize, fontWeight = fontWeight, overflow = overflow,
    maxLines = maxLines, style = style
)

@Composable
fun Text(
    text: androidx.compose.ui.text.AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = M3MaterialTheme.typography.bodyMedium
) = M3Text(text, modifier, color = color, style = style)

private fun Modifier.focusOutline(focused: Boolean, shape: Shape) =
    if (focused) border(BorderStroke(3.dp, Color.White), shape) else this

/**
 * Focus draws only a white outline around an M3 button, which keeps its size and colours; the
 * library's scale, glow and long-click parameters are absent.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors = M3ButtonDefaults.buttonColors(),
    content: @Composable RowScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    M3Button(
        onClick = onClick,
        modifier = modifier.focusOutline(focused, RoundedCornerShape(50)),
        colors = colors,
        interactionSource = interactionSource,
        content = content
    )
}

/**
 * Takes only the resting colours; the library's colors also take focused, pressed and disabled
 * ones.
 */
object ButtonDefaults {
    @Composable
    fun colors(containerColor: Color = Color.Unspecified, contentColor: Color = Color.Unspecified) =
        M3ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor)
}

@Composable
fun Icon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) =
    M3Icon(imageVector, contentDescription, modifier, tint)

/**
 * As with Button, focus only adds the outline; the library's scale, glow and colour parameters are
 * absent.
 */
@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    M3IconButton(onClick, modifier.focusOutline(focused, RoundedCornerShape(50)), interactionSource = interactionSource, content = content)
}

@Composable
fun Switch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, colors: SwitchColors = M3SwitchDefaults.colors()) =
    M3Switch(checked, onCheckedChange, colors = colors)

object SwitchDefaults {
    @Composable
    fun colors(checkedThumbColor: Color, checkedTrackColor: Color) =
        M3SwitchDefaults.colors(checkedThumbColor = checkedThumbColor, checkedTrackColor = checkedTrackColor)
}

class ClickableSurfaceShape(val shape: Shape)

class ClickableSurfaceColors(
    val containerColor: Color, val contentColor: Color,
    val focusedContainerColor: Color, val focusedContentColor: Color
)

object ClickableSurfaceDefaults {
    /**
     * One shape serves every state, where the library takes separate focused, pressed and disabled
     * shapes.
     */
    fun shape(shape: Shape) = ClickableSurfaceShape(shape)

    @Composable
    fun colors(
        containerColor: Color = M3MaterialTheme.colorScheme.surface,
        contentColor: Color = M3MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = M3MaterialTheme.colorScheme.inverseSurface,
        focusedContentColor: Color = M3MaterialTheme.colorScheme.inverseOnSurface
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)
}

/** A focusable surface: OK or a click calls onClick, a long press (held OK too) onLongClick. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    shape: ClickableSurfaceShape = ClickableSurfaceShape(RoundedCornerShape(8.dp)),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    content: @Composable BoxScope.() -> Unit
) {
    // The library's scale, border and glow parameters are absent, so focus here only swaps the
    // container and content colours.
    val focused by interactionSource.collectIsFocusedAsState()
    val scope = rememberCoroutineScope()
    val longPress = remember { arrayOfNulls<Job>(1) }
    val longPressed = remember { booleanArrayOf(false) }
    Box(
        modifier = modifier
            .clip(shape.shape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor)
            // OK held for half a second is a long press; its release then clicks nothing.
            .onPreviewKeyEvent { event ->
                if (onLongClick == null || (event.key != Key.Enter && event.key != Key.DirectionCenter)) return@onPreviewKeyEvent false
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        if (longPress[0]?.isActive != true && !longPressed[0]) {
                            longPress[0] = scope.launch { delay(500); longPressed[0] = true; onLongClick() }
                        }
                        longPressed[0]
                    }
                    KeyEventType.KeyUp -> {
                        longPress[0]?.cancel()
                        longPressed[0].also { longPressed[0] = false }
                    }
                    else -> false
                }
            }
            .combinedClickable(interactionSource, indication = null, onLongClick = onLongClick, onClick = onClick)
    ) {
        CompositionLocalProvider(LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor) {
            content()
        }
    }
}
