/*
 * Builds the Live TV screen as a row of four parts: the navigation rail, a category list, a
 * channel list for the selected category, and a details panel for whichever channel row has focus.
 * Focus drives everything. When a channel row gains focus it sets focusedChannel. After a 250 ms
 * pause that value triggers vm.loadEpg, and it also feeds PreviewFollower and ChannelDetails. On
 * entry the screen tries to put focus back on vm.lastFocusedChannelId, and otherwise focuses the
 * first category tile. Back moves focus from the channel list to the categories, or leaves the
 * screen.
 */
package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

import coil3.compose.AsyncImage

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.CAT_FAVOURITES
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.nowAndNext

import kotlinx.coroutines.delay

@Composable
fun LiveTvScreen(vm: AppViewModel) {
    // Read from the view model on each recomposition. Both the restore effect and the channel
    // LazyColumn use this same list.
    val visibleChannels = vm.visibleChannels
    // Stays null until a channel row reports isFocused. While it is null, the details panel shows
    // its placeholder and no guide data is loaded.
    var focusedChannel by remember { mutableStateOf<Channel?>(null) }
    // Attached only to the row whose streamId equals vm.lastFocusedChannelId. If that row is not
    // composed, requestFocus has no node to move to, which is why every call is wrapped in
    // runCatching.
    val firstChannelFocus = remember { FocusRequester() }
    // Attached to the first category tile (index 0). It is the last resort when neither the
    // remembered channel nor the selected category can take focus.
    val fallbackFocus = remember { FocusRequester() }
    val channelsListState = rememberLazyListState()

    // Keyed on Unit, so it runs once when the screen enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) {
        vm.ensureCategoryHasChannels()
        visibleChannels.indexOfFirst { it.streamId == vm.lastFocusedChannelId }
            .takeIf { it >= 0 }
            ?.let { index ->
                channelsListState.scrollToItem((index - 3).coerceAtLeast(0))
                // Waits briefly so the scrolled row can be laid out and its focusRequester
                // attached before focus is requested.
                delay(80)
                // A successful restore ends the effect. A failure falls through to the category
                // fallback below.
                if (runCatching { firstChannelFocus.requestFocus() }.isSuccess) return@LaunchedEffect
            }
        // Also reached when the remembered id is not in visibleChannels, because indexOfFirst then
        // returns -1, which takeIf rejects.
        delay(80)
        runCatching { fallbackFocus.requestFocus() }
    }

    // Keyed on the streamId, so moving focus to another channel cancels the pending effect. Only a
    // channel that keeps focus for 250 ms has vm.loadEpg called for it, and quick scrolling
    // through rows loads nothing.
    LaunchedEffect(focusedChannel?.streamId) {
        val channel = focusedChannel ?: return@LaunchedEffect
        delay(250)
        vm.loadEpg(channel)
    }
    // True while any descendant of the channel column holds focus. It is set by that column's
    // onFocusChanged through hasFocus, not isFocused.
    var channelListFocused by remember { mutableStateOf(false) }
    // Attached only to the tile whose id equals vm.selectedCategoryId. If that tile is scrolled
    // out of the lazy list, the requester has no node.
    val focusCategories = remember { FocusRequester() }
    // Back from the channel list jumps to the selected category. If that fails, it goes to the
    // first category instead. Anywhere else on the screen, Back calls vm.goHome.
    BackHandler {
        if (channelListFocused) {
            if (runCatching { focusCategories.requestFocus() }.isFailure) {
                runCatching { fallbackFocus.requestFocus() }
            }
        } else {
            vm.goHome()
        }
    }

    Row(
        Modifier
            .fillMaxSize()
            .background(Palette.background),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The rail is told Screen.Live, the screen this composable renders.
        NavRail(vm, Screen.Live)

        Row(
            Modifier
                .fillMaxSize()
                .padding(start = 20.dp, top = 28.dp, end = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Category column with a fixed width of 200 dp: title, the Manage categories button,
            // then the scrolling list.
            Column(
                Modifier
                    .width(200.dp)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "LIVE TV",
                    color = Palette.text,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = displayFamily,
                    letterSpacing = 1.sp,
                    modifier = Modifier.padding(start = 6.dp, top = 2.dp)
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.padding(start = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    SmallButton("⚙  Manage categories") { vm.navigate(Screen.Categories) }
                }
                Spacer(Modifier.height(4.dp))
                // weight(1f) gives the list whatever height the title, button and spacers leave,
                // so it scrolls rather than pushing the other columns.
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Keyed by category id, so tiles keep their state and focus when the list
                    // changes. Ids must be unique, since duplicate keys are rejected by
                    // LazyColumn.
                    itemsIndexed(vm.categoryList, key = { _, c -> c.id }) { index, category ->
                        val selected = category.id == vm.selectedCategoryId
                        FocusTile(
                            onClick = { vm.selectCategory(category.id) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (index == 0) Modifier.focusRequester(fallbackFocus) else Modifier)
                                .then(if (selected) Modifier.focusRequester(focusCategories) else Modifier),
                            onLongClick = { if (category.id.startsWith("__")) vm.navigate(Screen.Categories) },
                            selected = selected,
                            cornerRadius = 10.dp
                        ) {
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    categoryLabel(category.name),
                                    fontSize = 14.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f)
                                )
                                // Custom categories get a trailing star in the accent colour.
                                if (category.id.startsWith("__")) {
                                    Text("★", color = Palette.accent, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }

            // Channel column with a fixed width of 360 dp. Its focus listener is the only source
            // of channelListFocused, which the BackHandler reads.
            Column(
                Modifier
                    .width(360.dp)
                    .fillMaxHeight()
                    .onFocusChanged { channelListFocused = it.hasFocus },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // If no category matches the selected id, the header falls back to an empty name
                // passed through categoryLabel.
                val activeCategory = vm.categoryList.firstOrNull { it.id == vm.selectedCategoryId }
                Text(
                    categoryLabel(activeCategory?.name ?: ""),
                    color = Palette.textMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 6.dp, top = 6.dp, bottom = 8.dp)
                )
                // Shown above the list when there are no channels. The "__fav" id gets a hint
                // about holding OK to add favourites, and any other id gets a generic message.
                if (visibleChannels.isEmpty()) {
                    Text(
                        if (vm.selectedCategoryId == CAT_FAVOURITES)
                            "No favourites yet.\nHold OK on any channel to add it."
                        else "No channels in this category.",
                        color = Palette.textMuted,
                        fontSize = 15.sp,
                        modifier = Modifier.padding(6.dp)
                    )
                }
                LazyColumn(
                    Modifier.weight(1f),
                    state = channelsListState,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Rows are keyed by streamId, so a channel id may appear only once in
                    // visibleChannels.
                    itemsIndexed(visibleChannels, key = { _, c -> c.streamId }) { _, channel ->
                        ChannelRow(
                            model = vm,
                            channel = channel,
                            favourite = vm.isFavourite(channel),
                            modifier = Modifier
                                .then(
                                    if (channel.streamId == vm.lastFocusedChannelId)
                                        Modifier.focusRequester(firstChannelFocus)
                                    else Modifier
                                )
                                .onFocusChanged { if (it.isFocused) focusedChannel = channel },
                            onClick = ChannelPlayAction(vm, channel),
                            onLongClick = { vm.toggleFavourite(channel) }
                        )
                    }
                }
            }

            // Receives the same focusedChannel as the details panel, so both follow the channel
            // list's focus.
            PreviewFollower(vm, focusedChannel)
            // weight(1f) lets the details panel take all the width the two fixed columns leave.
            ChannelDetails(focusedChannel, vm, Modifier.weight(1f).fillMaxHeight().padding(top = 6.dp, bottom = 28.dp))
        }
    }
}

/**
 * One channel list entry: its number, logo, name, the title of the programme on now, and a star
 * when it is a favourite. Click and long-click behaviour comes from the caller.
 */
@Composable
internal fun ChannelRow(
    model: AppViewModel,
    channel: Channel,
    favourite: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    FocusTile(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        onLongClick = onLongClick,
        cornerRadius = 10.dp
    ) {
        // Keyed by streamId, so loadEpgAfterDelay runs when the row is composed or gets a different
        // channel, not each time it gains focus.
        LaunchedEffect(channel.streamId) {
            loadEpgAfterDelay(model, channel)
        }
        val now = rememberNow()
        // nowAndNext returns a pair, and .first is the current programme or null. With null, the
        // subtitle is an empty string, so the row height stays the same.
        val nowEntry = model.programmesFor(channel).nowAndNext(now).first
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The number gets a fixed 30 dp slot, so names and logos line up across rows whatever
            // the number width.
            Text(
                channel.num.toString(),
                fontSize = 12.sp,
                color = LocalContentColor.current.copy(alpha = 0.6f),
                modifier = Modifier.width(30.dp)
            )
            ChannelLogo(channel, size = 32)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    channel.name,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    nowEntry?.title ?: "",
                    fontSize = 12.sp,
                    color = LocalContentColor.current.copy(alpha = 0.65f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (favourite) Text("★", color = Palette.accent, fontSize = 15.sp)
        }
    }
}

/**
 * Draws a square channel badge. The corner radius is size/4 and the initials are size/3 sp, so
 * size 32 gives 8 dp corners and 10 sp text. The initials sit underneath and an image is layered
 * on top when the channel has a logo.
 */
@Composable
fun ChannelLogo(channel: Channel, size: Int) {
    Box(
        Modifier
            .size(size.dp)
            .clip(RoundedCornerShape((size / 4).dp))
            .background(Palette.cardRaised),
        contentAlignment = Alignment.Center
    ) {
        // Initials fallback always rendered underneath.
        val initials = channel.name.filter { it.isLetterOrDigit() }.take(2).uppercase()
        // The initials keep only letters and digits, take the first two and upper-case them, so
        // "ch-4 news" becomes "CH". A name with none of these gives empty text.
        Text(
            initials,
            fontSize = (size / 3).sp,
            color = Palette.textMuted,
            fontWeight = FontWeight.Bold
        )
        // With a null logo no image is composed, so only the initials show.
        channel.logo?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .background(Palette.cardRaised)
                    .padding(3.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Right-hand panel for the focused channel. It shows a placeholder when none is focused. Otherwise
 * it shows an optional live preview, a header, the current programme with its time range, progress
 * and description, then the next programme, with a key hint pinned to the bottom.
 */
@Composable
private fun ChannelDetails(channel: Channel?, model: AppViewModel, modifier: Modifier) {
    val now = rememberNow()
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Palette.card)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (channel == null) {
            Text("Pick a channel", color = Palette.textMuted, fontSize = 18.sp)
            // Returning from the Column lambda stops the rest of the panel from composing. The
            // guide lookups below therefore never run with a null channel.
            return@Column
        }
        val programmes = model.programmesFor(channel)
        // Both entries can be null independently. Each block below checks its own entry.
        val (nowEntry, nextEntry) = programmes.nowAndNext(now)

        // LIVE PREVIEW
        if (model.previewEnabled) {
            // The preview is fixed at 16:9 across the panel width. Its height is why the
            // description allows fewer lines when it is shown.
            LivePreview(model, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChannelLogo(channel, size = 40)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The header line shows the channel number, adding a catch-up label only when
                // hasArchive is true, such as "12  ·  catch-up".
                Text(
                    "${channel.num}${if (channel.hasArchive) "  ·  catch-up" else ""}",
                    color = Palette.textMuted,
                    fontSize = 12.sp
                )
                Text(
                    channel.name,
                    color = Palette.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        if (nowEntry != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "NOW",
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    modifier = Modifier
                        .background(Palette.live, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
                Text(
                    "${formatTime(nowEntry.start)} – ${formatTime(nowEntry.end)}",
                    color = Palette.textMuted,
                    fontSize = 14.sp
                )
            }
            Text(
                nowEntry.title,
                color = Palette.text,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = displayFamily,
                lineHeight = 26.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Uses the same now value as nowAndNext, so the bar and the chosen programme agree on
            // the time.
            ProgressBar(nowEntry.progress(now), Modifier.fillMaxWidth(), 4.dp)
            if (nowEntry.description.isNotBlank()) {
                Text(
                    nowEntry.description,
                    color = Palette.textSoft,
                    fontSize = 14.sp,
                    maxLines = if (model.previewEnabled) 2 else 5,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 18.sp
                )
            }
        } else {
            // Shown whenever there is no current programme, even when a next programme exists and
            // is listed below.
            Text("No guide information", color = Palette.textMuted, fontSize = 18.sp)
        }

        if (nextEntry != null) {
            Text(
                "NEXT  ${formatTime(nextEntry.start)}",
                color = Palette.textMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp
            )
            Text(
                nextEntry.title,
                color = Palette.textSoft,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Spacer(weight 1f) takes the leftover height, which pins the hint text to the bottom of
        // the panel.
        Spacer(Modifier.weight(1f))
        Text("OK watch  ·  hold OK favourite", color = Palette.textMuted, fontSize = 11.sp)
    }
}

/**
 * Compact focusable button drawn through FocusTile, with a 1.05 scale and an 8 dp corner to match
 * the tinted background behind the label.
 */
@Composable
private fun SmallButton(label: String, onClick: () -> Unit) {
    FocusTile(onClick = onClick, cornerRadius = 8.dp, scale = 1.05f) {
        Text(
            label,
            modifier = Modifier
                .background(Color(0x14FFFFFF), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
