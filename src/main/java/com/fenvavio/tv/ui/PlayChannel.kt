/*
 * Plays a channel through the view model, passing Screen.Search as its screen argument.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Channel

internal fun PlayChannel(vm: AppViewModel, ch: Channel) = vm.play(ch, Screen.Search)
