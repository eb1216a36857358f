/*
 * Handles an OK press on a channel by previewing or playing it.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel

internal class ChannelPlayAction(private val vm: AppViewModel, private val ch: Channel) : () -> Unit {
    override fun invoke() {
        // Preview needs okAction "preview", preview enabled and the channel not already
        // previewing, so a second press plays it.
        if (vm.okAction == "preview" && vm.previewEnabled && !vm.isPreviewing(ch)) vm.preview(ch)
        else vm.play(ch)
    }
}
