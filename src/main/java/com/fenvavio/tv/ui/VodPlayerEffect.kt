/*
 * Bundles the video player, view model, status text, library, current item, up-next countdown,
 * playing flag and activity into a function object shaped like a DisposableEffect body.
 */
package com.fenvavio.tv.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Library
import com.fenvavio.tv.data.Playable

internal class VodPlayerEffect(private val player: ExoPlayer, private val model: AppViewModel, private val status: MutableState<String?>, private val library: Library, private val item: MutableState<Playable?>, private val upNextIn: MutableIntState, private val playing: MutableState<Boolean>, private val activity: Activity) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Each call passes the stored state and the given scope to vodPlayerEffect and returns the
     * cleanup handle it builds.
     */
    override operator fun invoke(scope: DisposableEffectScope): DisposableEffectResult = vodPlayerEffect(player, model, status, library, item, upNextIn, playing, activity, scope)
}
