/*
 * Flips a channel's favourite state by handing the call to the view model.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel

internal fun ToggleFavourite(vm: AppViewModel, ch: Channel) = vm.toggleFavourite(ch)
