/*
 * Draws one tile of a lazy list of channel and EPG entry pairs; a click plays the channel.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry

internal class PairItemContent(
    private val items: List<Pair<Channel, EpgEntry>>,
    private val now: Long,
    private val vm: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(ls: LazyItemScope, i: Int) {
        val (c, ent) = items[i]
        // The on state is worked out from the now fixed at construction, not the current time.
        val on = ent.isOn(now)
        // The click lambda is remembered per vm and channel only, and this tile has no long click.
        FocusTile(
            onClick = remember(vm, c) { { PlayChannel(vm, c) } },
            cornerRadius = 12.dp,
            scale = 1.05f,
            content = { EpgTileContent(ent, on, c) },
        )
    }
}
