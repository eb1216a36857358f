package com.fenvavio.tv.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel

/**
 * DisposableEffect body for catchup playback. It holds the state holders themselves, not their
 * values, so disposeCatchupEffect works on live screen state.
 */
class CatchupDisposeEffect(
    private val player: ExoPlayer,
    private val sources: List<Channel>,
    private val req: AppViewModel.CatchupRequest,
    private val vm: AppViewModel,
    private val status: MutableState<String?>,
    private val fails: MutableIntState,
    private val srcIndex: MutableIntState,
    private val style: MutableIntState,
    private val urlStart: MutableLongState,
    private val finalError: MutableState<Boolean>,
    private val retryWall: MutableLongState,
    private val pending: MutableState<Long>,
    private val retryAt: MutableLongState,
    private val playing: MutableState<Boolean>,
    private val activity: Activity,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The effect scope is passed last. Compose calls the returned result's dispose when the effect
     * leaves or restarts.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = disposeCatchupEffect(player, sources, req, vm, status, fails, srcIndex, style, urlStart, finalError, retryWall, pending, retryAt, playing, activity, scope)
}
