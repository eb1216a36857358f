/*
 * Draws a rounded progress bar as a track box with a clamped fill box inside it, plus a modifier
 * that fades the right edge of any content by masking what it drew.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A thin rounded bar filled in the accent colour to [progress] (0..1) over [trackColor]. */
@Composable
fun ProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 4.dp,
    trackColor: Color = Palette.divider,
) {
    // The corner radius is half the height, so the ends are fully round: a 4.dp bar gets 2.dp
    // corners. The track colour fills the whole clipped width.
    Box(
        modifier
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(trackColor),
    ) {
        // The fill's width is the clamped fraction of the track, so 1.3 draws a full bar and -0.2
        // draws nothing.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .background(Palette.accent),
        )
    }
}

/** Fades the last stretch of a row out to transparent, hinting that it scrolls on. */
fun Modifier.fadeRightEdge(): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent {
        // The offscreen layer is needed so the DstIn mask below acts only on this content and does
        // not cut through what lies behind it.
        drawContent()
        // DstIn keeps the drawn content only as far as the gradient is opaque. The content stays
        // whole up to 92% of the width, then fades to nothing at the right edge.
        drawRect(
            Brush.horizontalGradient(0.92f to Color.Black, 1f to Color.Transparent),
            blendMode = BlendMode.DstIn,
        )
    }
