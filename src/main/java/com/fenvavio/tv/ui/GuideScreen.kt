/*
 * Builds the TV guide as a row of three parts: the navigation rail, a category panel that opens
 * from the grid's left edge, and the guide itself: the highlighted programme (with the preview
 * window when it is on) above a two-hour timeline grid of the selected category's channels
 * (GuideBoxContent). The grid's keys go through GuideKeyHandler: OK plays, holding OK or ☰ opens
 * the programme's options, the D-pad moves by channel and by programme.
 */
package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Channel

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.delay

/** Width of the channel column at the start of each guide row. */
internal val CHANNEL_COL = 200.dp

/** Row height chosen in Settings ("TV guide rows"), read by GuideRow. */
private val LocalGuideRowHeight = compositionLocalOf { 56.dp }

@Composable
fun GuideScreen(vm: AppViewModel) {
    val channels = vm.visibleChannels
    val now = rememberNow()
    val (earliest, latest) = guideRange(vm, channels, now)
    // Selected row, selected instant and the window's start: the key handler moves all three.
    val rowState = remember { mutableIntStateOf(0) }
    val anchorState = remember { mutableLongStateOf(now) }
    val windowStartState = remember { mutableLongStateOf(floorHalfHour(now)) }
    val okDown = remember { mutableStateOf(false) }
    val swallowOk = remember { mutableStateOf(false) }
    val menuFor = remember { mutableStateOf<Pair<Channel, Block>?>(null) }
    val catsOpen = remember { mutableStateOf(false) }
    val gridFocused = remember { mutableIntStateOf(0) }
    val gridFocus = remember { FocusRequester() }
    val catFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    val channel = channels.getOrNull(rowState.intValue)
    val selectedBlock = channel?.let { rowBlocks(vm, earliest, latest, it).selectedIn(anchorState) }

    // Each category opens on the last channel watched or highlighted, or on its first channel.
    LaunchedEffect(vm.selectedCategoryId) {
        rowState.intValue = channels.indexOfFirst { it.streamId == vm.lastFocusedChannelId }.coerceAtLeast(0)
    }
    // The list follows the selected row, keeping one row above it in view.
    LaunchedEffect(rowState.intValue) {
        val row = rowState.intValue
        val visible = listState.layoutInfo.visibleItemsInfo
        if (visible.isEmpty() || row <= visible.first().index || row >= visible.last().index) {
            listState.animateScrollToItem((row - 1).coerceAtLeast(0))
        }
    }
    LaunchedEffect(Unit) {
        delay(80)
        runCatching { gridFocus.requestFocus() }
    }
    // Opening the panel moves focus to the selected category; if it has no tile, the panel closes.
    LaunchedEffect(catsOpen.value) {
        if (!catsOpen.value) return@LaunchedEffect
        delay(80)
        if (runCatching { catFocus.requestFocus() }.isFailure) catsOpen.value = false
    }
    // The highlighted channel gets its own EPG when the guide has none for it, and the preview.
    LaunchedEffect(channel?.uid) {
        channel?.let { loadEpgAfterDelay(vm, it) }
    }
    PreviewFollower(vm, channel)

    // Back closes the options, then the category panel (the grid taking focus closes it), then
    // leaves the guide.
    BackHandler {
        when {
            menuFor.value != null -> {
                menuFor.value = null
                runCatching { gridFocus.requestFocus() }
            }
            catsOpen.value -> runCatching { gridFocus.requestFocus() }
            else -> vm.goHome()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Palette.background)
            .onPreviewKeyEvent { e ->
                // After a hold of OK opened the options, the rest of that press (repeats and the
                // key-up) is swallowed so it doesn't also pick the first option.
                if (!swallowOk.value || (e.key != Key.DirectionCenter && e.key != Key.Enter)) return@onPreviewKeyEvent false
                if (e.type == KeyEventType.KeyUp) swallowOk.value = false
                true
            }
    ) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            NavRail(vm, Screen.Guide)

            if (catsOpen.value) {
                val categories = vm.categoryList
                val catItem = GuideCategoryItem(categories, vm, catFocus, gridFocus)
                // Starts scrolled to the selected category, so its tile (holding catFocus) is composed.
                val catListState = rememberLazyListState(categories.indexOfFirst { it.id == vm.selectedCategoryId }.coerceAtLeast(0))
                Column(
                    Modifier
                        .width(220.dp)
                        .fillMaxHeight()
                        .padding(start = 16.dp, top = 28.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "CATEGORIES",
                        color = Palette.textMuted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.sp,
                        modifier = Modifier.padding(start = 6.dp, bottom = 6.dp)
                    )
                    LazyColumn(
                        Modifier.weight(1f),
                        state = catListState,
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        items(categories.size, key = { categories[it].id }) { i -> with(catItem) { invoke(i) } }
                    }
                }
            }

            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = 20.dp, top = 28.dp, end = 28.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                GuideHeader(vm, channel, selectedBlock)
                Spacer(Modifier.height(10.dp))
                val rowHeight = when (vm.guideRows) {
                    "compact" -> 44.dp
                    "large" -> 72.dp
                    else -> 56.dp
                }
                CompositionLocalProvider(LocalGuideRowHeight provides rowHeight) {
                    // A ◀ the grid leaves unhandled (no channels in the category) opens the panel.
                    BoxWithConstraints(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .onKeyEvent {
                                if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionLeft) {
                                    catsOpen.value = true
                                    true
                                } else false
                            }
                    ) {
                        GuideBoxContent(
                            channels, rowState, vm, earliest, latest, windowStartState.longValue + 7_200_000L, now,
                            gridFocus, anchorState, okDown, swallowOk, menuFor, windowStartState, catsOpen,
                            gridFocused, listState, selectedBlock
                        )(this)
                    }
                }
            }
        }

        // The highlighted programme's options: watch live, from the start, record.
        menuFor.value?.let { (ch, block) ->
            Box(Modifier.align(Alignment.TopEnd)) {
                OptionsPanel(
                    title = block.title,
                    subtitle = "${vm.channelLabel(ch)}  ·  ${formatTime(block.start)} – ${formatTime(block.end)}",
                    actions = guideActions(vm, ch, block, now),
                    onClose = {
                        menuFor.value = null
                        runCatching { gridFocus.requestFocus() }
                    }
                )
            }
        }
    }
}

/**
 * The guide's title and status line, then the highlighted programme: title, time, channel and
 * description, beside the preview window when it is on.
 */
@Composable
private fun GuideHeader(vm: AppViewModel, channel: Channel?, block: Block?) {
    Row(
        Modifier.fillMaxWidth().height(if (vm.previewEnabled) 150.dp else 110.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(
                "TV GUIDE",
                color = Palette.text,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = displayFamily,
                letterSpacing = 1.sp
            )
            // Shown while the guide loads, or when it couldn't be loaded.
            vm.guideStatus?.let { Text(it, color = Palette.textMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            if (channel != null && block != null) {
                Text(
                    block.title,
                    color = Palette.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    "${formatTime(block.start)} – ${formatTime(block.end)}  ·  ${vm.channelLabel(channel)}" +
                        if (block.entry != null && vm.canCatchUp(channel, block.entry)) "  ·  catch-up" else "",
                    color = Palette.textMuted,
                    fontSize = 13.sp
                )
                block.entry?.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = Palette.textSoft, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 17.sp)
                }
            }
        }
        if (vm.previewEnabled) LivePreview(vm, Modifier.fillMaxHeight().aspectRatio(16f / 9f))
    }
}

/** What the options offer for a programme: watch live, watch from the start, record. */
private fun guideActions(vm: AppViewModel, ch: Channel, block: Block, now: Long): List<MenuAction> = buildList {
    add(MenuAction("▶  Watch live") { vm.play(ch, Screen.Guide) })
    val p = block.entry
    if (p != null && vm.canCatchUp(ch, p)) {
        add(MenuAction("⟲  Watch from the start (${formatTime(p.start)})") { vm.playCatchup(ch, p, Screen.Guide) })
    }
    // Only a programme on now can be recorded: recording starts at once.
    if (p != null && p.isOn(now) && vm.recordingEnabled && vm.recordingFor(ch) == null) {
        add(MenuAction("●  Record this programme (to ${formatTime(p.end + 15 * 60_000)})") {
            vm.startRecording(ch, p.title, p.end + 15 * 60_000)
        })
    }
}

/**
 * The range the window may scroll in, as (earliest, latest) window starts: from the half hour of
 * the first programme to the last start whose window still reaches the last programme's end. Both
 * hold the half hour of now.
 */
private fun guideRange(vm: AppViewModel, channels: List<Channel>, now: Long): Pair<Long, Long> {
    val first = channels.mapNotNull { vm.programmesFor(it).firstOrNull()?.start }.minOrNull() ?: now
    val last = channels.mapNotNull { vm.programmesFor(it).lastOrNull()?.end }.maxOrNull() ?: now
    val slot = floorHalfHour(now)
    return minOf(floorHalfHour(first), slot) to maxOf(floorHalfHour(last - 5_400_000L), slot)
}

/** The start of the half hour (local time) that holds [t]. */
internal fun floorHalfHour(t: Long): Long = t - Math.floorMod(t + TimeZone.getDefault().getOffset(t), 1_800_000L)

/** "Today", "Tomorrow" or "Yesterday" for the window's day, else its date ("Sat 14 Jun"). */
internal fun dayLabel(windowStart: Long, now: Long): String {
    val zone = ZoneId.systemDefault()
    val days = ChronoUnit.DAYS.between(
        Instant.ofEpochMilli(now).atZone(zone).toLocalDate(),
        Instant.ofEpochMilli(windowStart).atZone(zone).toLocalDate()
    )
    return when (days) {
        0L -> "Today"
        1L -> "Tomorrow"
        -1L -> "Yesterday"
        else -> SimpleDateFormat("EEE d MMM", Locale.UK).format(Date(windowStart))
    }
}

/**
 * A channel's row from [earliest] to the end of the last window ([latest] + 2 h): its programmes,
 * with a filler block for every gap, so any instant in the range falls in a block.
 */
internal fun rowBlocks(vm: AppViewModel, earliest: Long, latest: Long, ch: Channel): List<Block> {
    val end = latest + 7_200_000L
    val blocks = ArrayList<Block>()
    var t = earliest
    for (p in vm.programmesFor(ch)) {
        // Programmes over before the range, or overlapped by the one before, are left out.
        if (p.end <= t) continue
        if (p.start >= end) break
        if (p.start > t) blocks += Block(t, p.start, "No information", null, filler = true)
        blocks += Block(if (blocks.isEmpty()) p.start else maxOf(p.start, t), p.end, p.title, p)
        t = p.end
    }
    if (t < end) blocks += Block(t, end, "No information", null, filler = true)
    return blocks
}

/** The block holding the anchor instant; past the last block, the last one. */
internal fun List<Block>.selectedIn(anchor: MutableLongState): Block? {
    val at = anchor.longValue
    return firstOrNull { at >= it.start && at < it.end } ?: lastOrNull { it.start <= at } ?: firstOrNull()
}

/** Maps an instant to its x offset in the two-hour window, clamped to the window's edges. */
internal class GuideTimeFunction(private val dpPerMs: Float, private val windowStart: MutableLongState) : (Long) -> Dp {
    override fun invoke(t: Long): Dp = (((t - windowStart.longValue).coerceIn(0L, 7_200_000L)) * dpPerMs).dp
}

/**
 * One guide row: the channel (number, logo, name) in the channel column, then its [blocks] placed
 * on the timeline by [timeToX]. The [selected] block is filled with the accent colour; the one on
 * now is raised and finished ones are dimmed. A block cut by the window's edge shows ‹ or ›.
 */
@Composable
internal fun GuideRow(
    ch: Channel,
    blocks: List<Block>,
    selected: Block?,
    isSelectedRow: Boolean,
    now: Long,
    timeToX: (Long) -> Dp,
    layoutWindowStart: Long,
    windowEnd: Long,
) {
    Row(Modifier.fillMaxWidth().height(LocalGuideRowHeight.current), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier
                .width(CHANNEL_COL)
                .fillMaxHeight()
                .padding(end = 4.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (isSelectedRow) Palette.accent.copy(alpha = 0.2f) else Palette.card)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(ch.num.toString(), color = Palette.textMuted, fontSize = 12.sp, modifier = Modifier.width(26.dp))
            ChannelLogo(ch, size = 28)
            Text(
                ch.name,
                color = Palette.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            blocks.forEach { b ->
                val x = timeToX(b.start)
                val isSelected = b == selected
                val onNow = b.start <= now && now < b.end
                val ink = when {
                    isSelected -> Palette.background
                    b.filler || b.end <= now -> Palette.textMuted
                    else -> Palette.text
                }
                Box(
                    Modifier
                        .offset(x = x)
                        .width(timeToX(b.end) - x)
                        .fillMaxHeight()
                        .padding(end = 2.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(
                            when {
                                isSelected -> Palette.accent
                                b.filler -> Color.Transparent
                                onNow -> Palette.cardRaised
                                else -> Palette.card
                            }
                        )
                        .semantics { this.selected = isSelected }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                        Text(
                            (if (b.start < layoutWindowStart) "‹ " else "") + b.title + (if (b.end > windowEnd) " ›" else ""),
                            color = ink,
                            fontSize = 13.sp,
                            fontWeight = if (onNow || isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                        if (!b.filler) {
                            Text(
                                "${formatTime(b.start)} – ${formatTime(b.end)}",
                                color = ink.copy(alpha = 0.75f),
                                fontSize = 11.sp,
                                maxLines = 1,
                                softWrap = false
                            )
                        }
                    }
                }
            }
        }
    }
}
