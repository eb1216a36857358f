package com.fenvavio.tv.ui

import androidx.compose.ui.graphics.Color

/**
 * App colour palette: a user-chosen accent plus a high-contrast mode that switches the
 * colours below to their high-contrast variants.
 */
object Palette {
    /** Accent swatches (name to ARGB). Green is the default. */
    val accents: List<Pair<String, Long>> = listOf(
        "Green" to 0xFF44C470,
        "Blue" to 0xFF3D9BFF,
        "Yellow" to 0xFFFFD23F,
        "Orange" to 0xFFFF9F2E,
        "Pink" to 0xFFFF5FA2,
        "Purple" to 0xFFA77BFF
    )

    /** The active accent colour as ARGB. */
    @Volatile
    var accentArgb: Long = 0xFF44C470L

    /** When set, the colours below use their high-contrast variants. */
    @Volatile
    var highContrast: Boolean = false

    /**
     * These are plain fields, not Compose state, so changing highContrast shows only where a
     * colour is read again.
     */
    val background get() = Color(if (highContrast) 0xFF000000 else 0xFF07090C)
    val card get() = Color(if (highContrast) 0xFF1B232C else 0xFF10151B)
    val cardRaised get() = Color(if (highContrast) 0xFF26313D else 0xFF16202A)
    val text get() = Color(if (highContrast) 0xFFFFFFFF else 0xFFF2F5F8)
    val textSoft get() = Color(if (highContrast) 0xFFF2F5F8 else 0xFFC9D3DE)
    val textMuted get() = Color(if (highContrast) 0xFFD3DCE5 else 0xFF8C9AAB)
    /**
     * The accent and live colours stay the same in high-contrast mode.
     */
    val accent get() = Color(accentArgb)
    val live = Color(0xFFFF3B3B)
    /**
     * Divider alpha is 0x66 (about 40%) in high contrast and 0x1F (about 12%) otherwise.
     */
    val divider get() = Color(if (highContrast) 0x66FFFFFF else 0x1FFFFFFF)
}
