/*
 * Draws one channel tile of a lazy list; a click plays the channel and a long click toggles its
 * favourite.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.nowAndNext

internal class ChannelItemContent(
    private val items: List<Channel>,
    private val vm: AppViewModel,
    private val now: Long,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(ls: LazyItemScope, i: Int) {
        val c = items[i]
        // Only the first value of nowAndNext, taken at the now fixed at construction, reaches the
        // tile.
        val en = vm.programmesFor(c).nowAndNext(now)
        // The click lambdas are remembered per vm and channel, and are rebuilt only when either
        // changes.
        FocusTile(
            onClick = remember(vm, c) { { PlayChannel(vm, c) } },
            onLongClick = remember(vm, c) { { ToggleFavourite(vm, c) } },
            cornerRadius = 12.dp,
            scale = 1.05f,
            content = { ChannelTileContent(c, vm, en.first) },
        )
    }
}
