package com.fenvavio.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel

/**
 * DisposableEffect body that ties catchup playback to the owner's lifecycle. The agent array is
 * shared, so every holder sees writes to its elements.
 */
class CatchupLifecycleEffect(
    private val owner: LifecycleOwner,
    private val player: ExoPlayer,
    private val urlStart: MutableLongState,
    private val retryWall: MutableLongState,
    private val sources: List<Channel>,
    private val req: AppViewModel.CatchupRequest,
    private val vm: AppViewModel,
    private val agent: Array<String>,
    private val fails: MutableIntState,
    private val srcIndex: MutableIntState,
    private val style: MutableIntState,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Forwards to lifecycleCatchupEffect with the effect scope appended last.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = lifecycleCatchupEffect(owner, player, urlStart, retryWall, sources, req, vm, agent, fails, srcIndex, style, scope)
}
