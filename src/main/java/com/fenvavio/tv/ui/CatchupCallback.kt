package com.fenvavio.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel

/**
 * Action callback for the catchup screen. It captures the state holders rather than snapshots, so
 * each call reads current values.
 */
class CatchupCallback(
    private val player: ExoPlayer,
    private val vm: AppViewModel,
    private val req: AppViewModel.CatchupRequest,
    private val overlay: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
    private val menuOpen: MutableState<Boolean>,
    private val okDown: MutableState<Boolean>,
    private val finalError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = onCatchupAction(player, vm, req, overlay, focusRequester, menuOpen, okDown, finalError)
}
