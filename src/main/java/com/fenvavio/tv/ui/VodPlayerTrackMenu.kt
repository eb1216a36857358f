/*
 * Shows the track menu with no previous-channel action; closing it clears the menu-open flag and
 * sends focus back to the given requester.
 */
package com.fenvavio.tv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel

internal class VodPlayerTrackMenu(private val vm: AppViewModel, private val player: ExoPlayer, private val menuOpen: MutableState<Boolean>, private val focus: FocusRequester) {
    @Composable operator fun invoke(scope: AnimatedVisibilityScope) {
        // runCatching keeps a failed focus request from throwing out of the close callback.
        TrackMenu(vm, player, onPreviousChannel = null, onClose = { menuOpen.value = false; runCatching { focus.requestFocus() } })
    }
}
