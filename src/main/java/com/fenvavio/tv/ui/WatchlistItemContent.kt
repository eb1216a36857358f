/*
 * Builds the per-index content for a lazy list of teams, where each entry is a focusable tile that
 * adds or removes its team from the watchlist when clicked. The tile's selected state and its
 * bold, check-marked label both follow wl.hasTeam, so they change together.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.WatchItem
import com.fenvavio.tv.Watchlist
import com.fenvavio.tv.data.Team

/**
 * Returns a lambda that takes an index into items, so the index must be in range or items[i]
 * throws.
 */
internal fun watchlistItemContent(items: List<Team>, wl: Watchlist, vm: AppViewModel): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val t = items[i]
    val on = wl.hasTeam(t)
    // Clicking the tile toggles the team in the watchlist
    val onClick = remember(wl, t, vm) { WatchlistTeamToggle(wl, t, vm) }
    FocusTile(
        onClick = onClick,
        selected = on,
        cornerRadius = 20.dp,
        scale = 1.06f,
    ) {
        Row(
            modifier = Modifier.padding(start = 5.dp, top = 5.dp, end = 12.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Packs the team's name, short name and colours into a WatchItem, with an empty string
            // and empty list for its other fields, so WatchMark can be reused at 26.dp.
            WatchMark(
                WatchItem("", t.name, emptyList(), t.short, t.colour, t.textColour),
                26.dp,
            )
            // A watched team named Lions shows as "✓ Lions" in bold; an unwatched one shows as
            // plain "Lions".
            Text(
                text = (if (on) "\u2713 " else "") + t.name,
                fontSize = 13.sp,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
}
