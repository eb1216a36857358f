/*
 * Defines the app's two font families and small shared visual pieces. These are the theme wrapper,
 * which installs a dark Material colour scheme from Palette and the body face, the logo image, an
 * on-screen clock, and round badges for watchlist items.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import com.fenvavio.tv.R
import com.fenvavio.tv.WatchItem

/** Condensed display face for headings, big titles and the clock. */
val displayFamily = FontFamily(
    Font(R.font.barlow_condensed_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_condensed_bold, FontWeight.Bold),
)

/** Body text face. */
private val bodyFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
    Font(R.font.inter_extrabold, FontWeight.ExtraBold),
)

/** Dark theme in the Palette colours, with the body face as the default text style. */
@Composable
fun MatchdayTheme(content: @Composable () -> Unit) {
    // Five roles are taken from Palette. Every other role keeps darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Palette.accent,
            background = Palette.background,
            surface = Palette.card,
            onBackground = Palette.text,
            onSurface = Palette.text,
        ),
    ) {
        // The current material3 text style is copied with only the font family changed.
        // tv.material3's LocalContentColor is also set, which its Text reads for the default
        // colour.
        CompositionLocalProvider(
            LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = bodyFamily),
            LocalContentColor provides Palette.text,
            content = content,
        )
    }
}

/** The app's logo mark, [size] square. */
@Composable
fun ShedMark(size: Dp) {
    // With no content description, the mark is treated as decorative.
    Image(painterResource(R.drawable.shed_mark), contentDescription = null, modifier = Modifier.size(size))
}

/** Small clock (HH:mm) drawn over the screens. */
@Composable
fun ScreenClock(modifier: Modifier) {
    // The text is re-formatted from rememberNow() on each composition, on a translucent rounded
    // chip.
    Text(
        formatTime(rememberNow()),
        modifier = modifier
            .background(Color(0x9907090C), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = Palette.text,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = displayFamily,
    )
}

/** Round badge for a watchlist item: its short name in its own colours, or the accent. */
@Composable
fun WatchMark(item: WatchItem, size: Dp) {
    // The badge falls back to the accent colour when the item has no colour of its own.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(item.colour ?: Palette.accentArgb)),
        contentAlignment = Alignment.Center,
    ) {
        // Without a short name, the first three letters of the label are uppercased: "Arsenal"
        // reads "ARS". The font is 0.32 of the badge size, so 40.dp gives 12.8.sp. A missing
        // textColour falls back to the fixed dark literal.
        Text(
            item.short ?: item.label.take(3).uppercase(),
            color = Color(item.textColour ?: 0xFF07090C),
            fontSize = (size.value * 0.32f).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = displayFamily,
            maxLines = 1,
        )
    }
}
