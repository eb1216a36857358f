/*
 * Home: the watchlist's matches on now and coming up, what to carry on watching, and the favourite
 * channels, each as a row of tiles beside the navigation rail. The first tile composed, in
 * whichever row comes first, takes the initial focus.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

import coil3.compose.AsyncImage

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.WatchMatch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

// A match row's key: the match's channel and kick-off, unique within one row.
private val matchKey: (Any) -> Any = { m -> (m as WatchMatch).let { "${it.channel.uid}@${it.entry.start}" } }

@Composable
fun HomeScreen(vm: AppViewModel) {
    // One value per composition, so every tile measures progress against the same time.
    val now = rememberNow()
    val first = remember { FocusRequester() }
    // Fails silently when no tile claimed the requester, for example with every row empty.
    LaunchedEffect(Unit) { delay(120); runCatching { first.requestFocus() } }

    BackHandler { vm.goHome() }

    val onNow = vm.watchlist.onNow
    val comingUp = vm.watchlist.comingUp
    val watching = vm.continueWatching()
    val favourites = vm.favouriteChannels()
    // One box shared by every row and made anew on each composition of Home, so only the first
    // tile composed gets the requester.
    val firstUsed = Ref.BooleanRef()
    // Called directly, as (this, index), from each row's item lambda.
    val liveCard = OnNowMatchItem(onNow, vm, now, firstUsed, first)
    val laterCard = ComingUpMatchItem(comingUp, vm, now, firstUsed, first)
    val channelTile = ChannelRowItem(favourites, vm, now, firstUsed, first)

    Row(Modifier.fillMaxSize().background(Palette.background), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        NavRail(vm, Screen.Home)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 22.dp, top = 24.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("  HOME", color = Palette.text, fontSize = 28.sp,
                fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)

            if (onNow.isEmpty() && comingUp.isEmpty()) {
                Text(
                    if (vm.watchlist.items.isEmpty()) "  Follow your teams in Settings → Watchlist and their matches show here."
                    else "  Nothing from your watchlist is in the guide for the next 24 hours.",
                    color = Palette.textMuted, fontSize = 15.sp,
                )
            }
            if (onNow.isNotEmpty()) {
                RowTitle("ON NOW")
                LazyRow(contentPadding = PaddingValues(start = 6.dp, top = 8.dp, end = 48.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(onNow.size, key = OnNowMatchKey(matchKey, onNow),
                        contentType = OnNowMatchContentType(OnNowNoContentType, onNow)) { i -> liveCard(this, i) }
                }
            }
            if (comingUp.isNotEmpty()) {
                RowTitle("COMING UP")
                LazyRow(contentPadding = PaddingValues(start = 6.dp, top = 8.dp, end = 48.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(comingUp.size, key = ComingUpMatchKey(matchKey, comingUp),
                        contentType = ComingUpMatchContentType(ComingUpNoContentType, comingUp)) { i -> laterCard(this, i) }
                }
            }

            if (watching.isNotEmpty()) {
                RowTitle("CONTINUE WATCHING")
                LazyRow(contentPadding = PaddingValues(start = 6.dp, top = 8.dp, end = 48.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(watching.size, key = { "c${watching[it].id}" }) { i ->
                        val e = watching[i]
                        FocusTile(onClick = remember(vm, e) { HomeScreenResumeAction(vm, e) },
                            modifier = homeScreenFirstMod(firstUsed, first).width(240.dp), cornerRadius = 12.dp) {
                            Column {
                                Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Palette.cardRaised)) {
                                    e.image?.let {
                                        AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop,
                                            modifier = Modifier.fillMaxSize())
                                    }
                                }
                                ProgressBar(e.progress, Modifier.fillMaxWidth(), 3.dp)
                                Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                                    Text(e.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                                        overflow = TextOverflow.Ellipsis)
                                    Text(e.subtitle, fontSize = 11.sp, color = LocalContentColor.current.copy(alpha = 0.7f),
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                }
            }

            RowTitle("FAVOURITE CHANNELS")
            if (favourites.isEmpty()) {
                Text("  Hold OK on a channel in Live TV to add it here.", color = Palette.textMuted, fontSize = 15.sp)
            }
            LazyRow(contentPadding = PaddingValues(start = 6.dp, top = 8.dp, end = 48.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(favourites.size, key = { favourites[it].uid }) { i ->
                    // Each tile loads its channel's programmes once it has stayed on screen for a
                    // moment.
                    LaunchedEffect(favourites[i].uid) { loadEpgAfterDelay(vm, favourites[i]) }
                    channelTile(this, i)
                }
            }
        }
    }
}

@Composable
private fun RowTitle(title: String) {
    Text("  $title", color = Palette.textSoft, fontSize = 16.sp,
        fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
}

/**
 * The first tile that asks gets the focus requester and every later one a bare Modifier; the
 * shared [firstUsed] box remembers that it was given.
 */
internal fun homeScreenFirstMod(firstUsed: Ref.BooleanRef, first: FocusRequester): Modifier {
    if (firstUsed.element) return Modifier
    firstUsed.element = true
    return Modifier.focusRequester(first)
}

/**
 * A watchlist match: its mark, when it is on, the programme title and the channel it plays on.
 * OK plays that channel, whether the match is live or still to come.
 */
@Composable
internal fun MatchCard(vm: AppViewModel, m: WatchMatch, now: Long, live: Boolean, modifier: Modifier) {
    FocusTile(onClick = { vm.play(m.channel, Screen.Home) }, modifier = modifier.width(300.dp), cornerRadius = 14.dp) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                WatchMark(m.item, 30.dp)
                Text(
                    if (live) "LIVE  \u00b7  until " + formatTime(m.entry.end)
                    else formatTime(m.entry.start) + " \u2013 " + formatTime(m.entry.end),
                    fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
                )
            }
            Text(m.entry.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            // Other channels showing the same match are counted after the main one.
            Text(
                vm.channelLabel(m.channel).let { if (m.alternatives.isEmpty()) it else "$it  \u00b7  +${m.alternatives.size} more" },
                fontSize = 12.sp, color = LocalContentColor.current.copy(alpha = 0.7f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (live) {
                val total = (m.entry.end - m.entry.start).coerceAtLeast(1L)
                ProgressBar(((now - m.entry.start).toFloat() / total).coerceIn(0f, 1f), Modifier.fillMaxWidth(), 3.dp)
            }
        }
    }
}
