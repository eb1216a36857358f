package com.fenvavio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel

// Item content for the guide's itemsIndexed: one GuideRow per channel, showing only the blocks
// that overlap the visible time window.
@Suppress("LongParameterList")
internal class GuideItemContent(
    private val items: List<Channel>,
    private val vm: AppViewModel,
    private val earliest: Long,
    private val selectedBlock: Block?,
    private val now: Long,
    private val dpPerMs: Float,
    private val windowEnd: Long,
    private val windowStartState: MutableLongState,
    private val latest: Long,
    private val rowState: MutableIntState,
    private val gridFocusedState: MutableIntState,
) : @Composable (LazyItemScope, Int, Channel) -> Unit {
    @Composable
    @Suppress("LongMethod")
    override fun invoke(scope: LazyItemScope, i: Int, ch: Channel) {
        // The EPG entry is a remember key below, so new data for this channel rebuilds the row.
        val epg = vm.epg[ch.uid]
        // Visible blocks are recomputed only when the row's data or the window start changes.
        val row = remember(ch.streamId, vm.guide, epg, windowStartState.longValue, earliest) {
            // Keeps only blocks overlapping the half-open window. A block ending exactly at the
            // window start, or starting exactly at windowEnd, is dropped.
            rowBlocks(vm, earliest, latest, ch)
                .filter { it.end > windowStartState.longValue && it.start < windowEnd }
        }
        val isRowSel = rowState.intValue == i
        // Only the selected row shows a selected block, and only while gridFocusedState is 1.
        // Otherwise null.
        val sel = if (isRowSel && gridFocusedState.intValue == 1) selectedBlock else null
        // The time function is keyed on dpPerMs alone. It receives the window-start state object,
        // not its current value.
        GuideRow(
            ch, row,
            sel,
            isRowSel, now,
            remember(dpPerMs) { GuideTimeFunction(dpPerMs, windowStartState) },
            layoutWindowStart = windowStartState.longValue, windowEnd = windowEnd,
        )
    }
}
