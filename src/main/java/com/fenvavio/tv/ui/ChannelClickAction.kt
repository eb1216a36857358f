package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Channel

/**
 * OK on a favourite channel tile on Home: plays the channel full screen, and Back from the player
 * returns to Home.
 */
internal class ChannelClickAction(private val vm: AppViewModel, private val ch: Channel) : () -> Unit {
    override fun invoke() { vm.play(ch, Screen.Home) }
}
