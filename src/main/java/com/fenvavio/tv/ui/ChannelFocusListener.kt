/*
 * Records a channel as focused when its row gains focus, in both the shared MutableState and the
 * view model's lastFocusedChannelId.
 */
package com.fenvavio.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel

internal class ChannelFocusListener(private val ch: Channel, private val vm: AppViewModel, private val focusedDelegate: MutableState<Channel?>) : (FocusState) -> Unit {
    /**
     * Losing focus leaves both values unchanged.
     */
    override fun invoke(it: FocusState) { if (it.isFocused) { focusedDelegate.value = ch; vm.lastFocusedChannelId = ch.streamId } }
}
