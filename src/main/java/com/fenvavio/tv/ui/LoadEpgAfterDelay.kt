package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel

import kotlinx.coroutines.delay

/** Fetches the EPG for a channel after a short delay. */
internal suspend fun loadEpgAfterDelay(vm: AppViewModel, channel: Channel) {
    // If the calling coroutine is cancelled during the delay, loadEpg never runs.
    delay(500)
    vm.loadEpg(channel)
}
