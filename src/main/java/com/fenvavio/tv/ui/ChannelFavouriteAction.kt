/*
 * Toggles a channel's favourite status through the view model each time it is invoked.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel

internal class ChannelFavouriteAction(private val vm: AppViewModel, private val ch: Channel) : () -> Unit {
    override fun invoke() { vm.toggleFavourite(ch) }
}
