/*
 * Draws the channel row at a given list index through ChannelRow, passing the favourite flag from
 * vm.isFavourite and remembered play and favourite actions. Only a row whose streamId equals
 * vm.lastFocusedChannelId is bound to restoreFocus, so requesting restoreFocus targets that row.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel

@Suppress("FunctionName")
internal class ChannelItem(private val items: List<Channel>, private val vm: AppViewModel, private val restoreFocus: FocusRequester, private val focused: MutableState<Channel?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val channel = items[i]
        val favorite = vm.isFavourite(channel)
        ChannelRow(
            vm, channel, favorite, Modifier
                .then(
                    if (channel.streamId == vm.lastFocusedChannelId) Modifier.focusRequester(
                        restoreFocus
                    ) else Modifier
                )
                .onFocusChanged(remember(channel, vm) { ChannelFocusListener(channel, vm, focused) }),
            remember(vm, channel) { ChannelPlayAction(vm, channel) }, remember(vm, channel) { ChannelFavouriteAction(vm, channel) }
        )
    }
}
