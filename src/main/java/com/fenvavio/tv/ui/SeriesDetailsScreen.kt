/*
 * Shows one series from vm.library: the cover, details, plot, a Resume chip, a season strip and
 * the selected season's episodes, over a dim backdrop. Watch history from lib.history() is re-read
 * only when lib.historyVersion changes. It gives the watched map the episode rows use, and the
 * first episode entry for this show. That entry's season and index build the Resume chip. Season
 * rows come from SeriesSeasonItem and episode rows from SeriesEpisodeItem, which also gets the
 * same focus requester. fmtClock is shared with the VOD player.
 */
package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Episode
import com.fenvavio.tv.data.WatchEntry
import kotlinx.coroutines.delay

/** A position as a clock, e.g. 754000 ms reads "12:34" and 4354000 ms "1:12:34". */
internal fun fmtClock(ms: Long): String {
    // Fractions of a second are dropped. Under an hour the minutes are unpadded, so 3599999 ms
    // reads "59:59" and 59999 ms reads "0:59".
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * The open series: its seasons and the selected season's episodes. OK plays an episode with the
 * rest of the season queued after it; hold OK downloads it.
 */
@Composable
fun SeriesDetailsScreen(vm: AppViewModel) {
    val lib = vm.library
    val show = lib.openSeries
    val info = lib.seriesInfo
    val firstFocus = remember { FocusRequester() }
    // The requester sits on the Resume chip, or on the first episode when nothing was watched; both
    // wait for the episodes to load.
    LaunchedEffect(info) { delay(120); runCatching { firstFocus.requestFocus() } }
    // Back returns to the series list.
    BackHandler { vm.navigate(Screen.Series) }

    Box(Modifier.fillMaxSize().background(Palette.background)) {
        // With no open series, only the background is drawn.
        if (show == null) return@Box
        // Keyed by historyVersion, so history is not re-read on every recomposition.
        val history = remember(lib.historyVersion) { lib.history() }
        // Only episode entries are kept, keyed by id. associateBy keeps the last entry for a
        // repeated id.
        val watched: Map<Any?, WatchEntry> = history.filter { it.kind == "episode" }.associateBy { it.id }
        // This is the first episode entry in history order whose parentId equals this show's
        // history id.
        val lastWatched = history.firstOrNull { it.kind == "episode" && it.parentId == lib.historyId(show.subId, show.id) }
        // Seasons follow the map's key order. The list is empty until info loads.
        val seasons = info?.seasons?.keys?.toList() ?: emptyList()
        // This is empty when info is not loaded or the selected season is not in it.
        val episodes = info?.seasons?.get(lib.selectedSeason) ?: emptyList()
        // The season and place of the episode being continued.
        val resumeAt = lastWatched?.let { last ->
            info?.seasons?.values?.firstNotNullOfOrNull { eps ->
                eps.indexOfFirst { lib.historyId(show.subId, it.id) == last.id }.takeIf { it >= 0 }?.let { eps to it }
            }
        }
        // The backdrop is drawn first at 0.2 alpha, so everything after it sits on top.
        if (info?.backdrop != null) {
            AsyncImage(model = info.backdrop, contentDescription = null, contentScale = ContentScale.Crop, alpha = 0.2f, modifier = Modifier.fillMaxSize())
        }
        Column(Modifier.fillMaxSize().padding(start = 48.dp, top = 32.dp, end = 48.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Box(Modifier.width(120.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)).background(Palette.card)) {
                    if (show.cover != null) {
                        AsyncImage(model = show.cover, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(show.name, color = Palette.text, fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily)
                    // Values from info win over the show's, and blank ones are dropped. A blank
                    // but non-null value from info is not replaced by the show's. Example: year
                    // "2019", blank genre and rating "8.1" give "2019  ·  ★ 8.1".
                    val meta = listOfNotNull(
                        (info?.year ?: show.year).takeIf { it.isNotBlank() },
                        (info?.genre ?: show.genre).takeIf { it.isNotBlank() },
                        show.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
                    ).joinToString("  ·  ")
                    if (meta.isNotEmpty()) Text(meta, color = Palette.textSoft, fontSize = 14.sp)
                    // A blank plot from info falls back to the show's plot.
                    val plot = info?.plot?.ifBlank { null } ?: show.plot
                    if (plot.isNotBlank()) {
                        Text(plot, color = Palette.text, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                    lib.detailStatus?.let { Text(it, color = Palette.textMuted, fontSize = 14.sp) }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The Resume chip needs both the history entry and its place in the loaded
                        // seasons. When shown, it holds the focus requester.
                        if (lastWatched != null && resumeAt != null) {
                            Chip("▶ Resume " + lastWatched.subtitle, selected = true, modifier = Modifier.focusRequester(firstFocus)) {
                                // The action is built with the found season's episode list and
                                // index, then invoked straight away.
                                PlayEpisodeAction(lib, show, resumeAt.first, resumeAt.second, vm)()
                            }
                        }
                        if (episodes.isNotEmpty()) {
                            // Every episode index of the selected season is downloaded.
                            Chip("⬇ Download season " + lib.selectedSeason) {
                                vm.downloadEpisodes(show, episodes, episodes.indices.toList())
                            }
                        }
                    }
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                // A SeriesSeasonItem is built for each item and invoked with the lazy item scope
                // as receiver.
                items(seasons.size) { i -> SeriesSeasonItem(seasons, lib)(this, i) }
            }
            LazyColumn(
                contentPadding = PaddingValues(start = 4.dp, top = 4.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keys come from SeriesEpisodeKey over the episode list, using each episode's id.
                // Content types come from SeriesEpisodeContentType.
                items(
                    episodes.size,
                    key = SeriesEpisodeKey({ _, e -> (e as Episode).id }, episodes),
                    contentType = SeriesEpisodeContentType(episodes),
                ) { i ->
                    SeriesEpisodeItem(episodes, watched, lib, show, if (resumeAt != null) lastWatched else null, firstFocus, episodes, vm)(this, i)
                }
            }
        }
    }
}
