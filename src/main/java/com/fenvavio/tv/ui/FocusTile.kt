/*
 * Handles OK keys itself rather than through the clickable: the preview handler takes every Enter,
 * centre and NumPadEnter event, so combinedClickable is left with pointer clicks. okDown and
 * okHeld carry one press across its events: KeyDown arms it, a repeated KeyDown fires onLongClick
 * once and marks the hold, and KeyUp clicks only when the press is armed and not held. focused
 * drives the scale, the fill and the ink together.
 */
package com.fenvavio.tv.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.LocalContentColor

/**
 * The app's focusable card. OK (or a click) runs [onClick]; holding OK runs [onLongClick]. The
 * focused tile grows by [scale] and fills with the accent colour; a [selected] tile keeps a faint
 * accent fill. [content] gets whether the tile has focus, and its text takes the tile's colour.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FocusTile(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    selected: Boolean = false,
    cornerRadius: Dp = 12.dp,
    scale: Float = 1.05f,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // OK held: a repeated KeyDown while OK is down is a hold, and the KeyUp after it is no click.
    var okDown by remember { mutableStateOf(false) }
    var okHeld by remember { mutableStateOf(false) }
    // graphicsLayer scaling leaves the layout size alone, so a growing tile overlaps its
    // neighbours instead of pushing them.
    val grow by animateFloatAsState(if (focused) scale else 1f, label = "focusTile")
    val shape = RoundedCornerShape(cornerRadius)
    // Focus is checked first, so a focused selected tile takes the full accent.
    val fill = when {
        focused -> Palette.accent
        selected -> Palette.accent.copy(alpha = 0.2f)
        else -> Color.Transparent
    }
    val ink = when {
        // Background colour is used as text on the solid accent fill.
        focused -> Palette.background
        selected -> Palette.text
        else -> Palette.textSoft
    }
    Box(
        modifier
            .graphicsLayer { scaleX = grow; scaleY = grow }
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { ev ->
                if (ev.key != Key.Enter && ev.key != Key.DirectionCenter && ev.key != Key.NumPadEnter) {
                    // Arrow and other keys pass on, so focus can still move.
                    return@onPreviewKeyEvent false
                }
                when (ev.type) {
                    KeyEventType.KeyDown -> {
                        // A press begun before this tile had focus arrives as repeats with okDown
                        // false; the first of them only arms okDown, and the next fires the hold.
                        // Without onLongClick, a hold ends in one click on KeyUp.
                        if (okDown && ev.nativeKeyEvent.repeatCount > 0 && !okHeld && onLongClick != null) {
                            okHeld = true
                            onLongClick()
                        }
                        okDown = true
                    }
                    KeyEventType.KeyUp -> {
                        // A KeyUp with no KeyDown seen here, such as the release of a press begun
                        // elsewhere, does nothing.
                        if (okDown && !okHeld) onClick()
                        okDown = false; okHeld = false
                    }
                }
                // OK is consumed on both KeyDown and KeyUp, so the clickable never also clicks on
                // it.
                true
            }
            .clip(shape)
            .background(fill, shape)
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            ),
    ) {
        CompositionLocalProvider(LocalContentColor provides ink) {
            // Text in content picks up ink through LocalContentColor.
            content(focused)
        }
    }
}
