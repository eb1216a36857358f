/*
 * Draws the guide's two-hour timeline as an object used as the content of a BoxWithConstraints.
 * The box's width sets a horizontal scale, which places a header of a day label, four half-hour
 * time labels and a "now" dot, then a lazy list of channel rows that GuideItemContent builds with
 * the same scale. Key events on the column go to a GuideKeyHandler that shares the mutable states
 * passed in, so row, window-start, menu and category-panel changes it makes are read back here on
 * recomposition. Focusing the column sets gridFocusedState to 1 and closes the category panel.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel

/**
 * The guide's scrollable content: a column of time header + per-row channel
 * grid, with D-pad key handling on the grid.
 */
internal class GuideBoxContent(
    private val channels: List<Channel>,
    private val rowState: MutableIntState,
    private val vm: AppViewModel,
    private val earliest: Long,
    private val latest: Long,
    private val windowEnd: Long,
    private val now: Long,
    private val gridFocus: FocusRequester,
    private val anchorState: MutableLongState,
    private val okDownState: MutableState<Boolean>,
    private val swallowOkState: MutableState<Boolean>,
    private val menuForState: MutableState<Pair<Channel, Block>?>,
    private val windowStartState: MutableLongState,
    private val catsOpenState: MutableState<Boolean>,
    private val gridFocusedState: MutableIntState,
    private val listState: LazyListState,
    private val selectedBlock: Block?
) : @Composable (BoxWithConstraintsScope) -> Unit {

    /**
     * Read through the state on every access, so the header and grid follow window shifts without
     * rebuilding this object.
     */
    private val windowStart: Long
        get() = windowStartState.longValue

    /**
     * The scope supplies maxWidth, which sets the scale for both the header and the grid rows.
     */
    @Composable
    override fun invoke(it: BoxWithConstraintsScope) {
        // Width of one millisecond of the two-hour window
        val pxPerMin = (it.maxWidth - CHANNEL_COL).value / 7_200_000L
        // Maps an epoch-ms time to an x offset within the grid, clamped to the window. For
        // example, with 1200dp of grid, windowStart + 30 min gives 1,800,000 × 1200 / 7,200,000 =
        // 300dp; earlier times pin to 0 and later ones pin to the right edge.
        fun timeToX(t: Long): Dp = (((t - windowStart).coerceIn(0L, 7_200_000L)) * pxPerMin).dp

        // The handler is remembered on channels, rowState, vm and the time bounds, so it is
        // rebuilt only when one of these changes. Losing focus sets gridFocusedState to 0.
        // focusable comes last, so the focusRequester and onFocusChanged before it attach to this
        // focus target.
        val boxMod = Modifier.fillMaxSize().onPreviewKeyEvent(remember(channels, rowState, vm, earliest, latest, windowEnd, now) { GuideKeyHandler(channels, vm, windowEnd, latest, now, earliest, rowState, anchorState, okDownState, swallowOkState, menuForState, windowStartState, catsOpenState) }).focusRequester(gridFocus).onFocusChanged { gridFocusedState.intValue = if (it.isFocused) 1 else 0; if (it.isFocused) catsOpenState.value = false; }.focusable()
        Column(Modifier.then(boxMod), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Time header — one label per 30 min, clear of the channel column.
                // A dot marks “now” on the header bottom edge, over its grid line.
                Box(Modifier.fillMaxWidth().height(24.dp)) {
                    // The dot shows only while now lies in [windowStart, windowEnd), and windowEnd
                    // is used as given rather than derived from windowStart.
                    if (windowStart <= now && now < windowEnd)
                        // Subtracting 5dp centres the 10dp dot on the now line below.
                        Box(Modifier.align(Alignment.BottomStart).offset(x = CHANNEL_COL + timeToX(now) - 5.dp)
                            .size(10.dp).background(Palette.accent, CircleShape))
                    // Sits over the channel column, since every time label starts at CHANNEL_COL
                    // or later.
                    Text(dayLabel(windowStart, now), Modifier.align(Alignment.CenterStart), color = Palette.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // The labels fall at 0, 30, 60 and 90 minutes, and no label is drawn at the
                    // 120-minute end.
                    for (i in 0 until 4) {
                        val t = windowStart + i * 1_800_000L
                        Text(formatTime(t), Modifier.align(Alignment.CenterStart).offset(x = CHANNEL_COL + timeToX(t) + 6.dp),
                            color = Palette.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // The timeline grid — per row: channel + its programs, with the now line
                // at the current instant.
                Box(Modifier.fillMaxSize()) {
                // The list is still composed under this message, with no items.
                if (channels.isEmpty()) Text("No channels in this category. Press ◀ to pick another category.", color = Palette.textMuted, fontSize = 15.sp)
                if (windowStart <= now && now < windowEnd)
                    // Subtracting 1dp centres the 2dp line. It is drawn before the list, so the
                    // rows composed later paint above it.
                    Box(Modifier.offset(x = CHANNEL_COL + timeToX(now) - 1.dp).width(2.dp).fillMaxHeight().background(Palette.accent))
                LazyColumn(Modifier.fillMaxSize(), state = listState, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Keying by streamId keeps each row's state with its channel when the list
                    // changes, and LazyColumn rejects duplicate keys.
                    itemsIndexed(channels, key = { _, c -> c.streamId }) { i, ch ->
                        GuideItemContent(channels, vm, earliest, selectedBlock, now, pxPerMin, windowEnd, windowStartState, latest, rowState, gridFocusedState)(this, i, ch)
                    }
                }
                }
        }
    }
}
