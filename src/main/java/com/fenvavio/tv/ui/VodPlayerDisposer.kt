/*
 * Cleanup for the video player's DisposableEffect: disposing it saves the viewing progress,
 * detaches the listener, releases the player and sets the display rate back.
 */
package com.fenvavio.tv.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Library
import com.fenvavio.tv.data.Playable
import com.fenvavio.tv.player.FrameRateMatcher

internal class VodPlayerDisposer(private val player: ExoPlayer, private val listener: VodPlayerListener, private val vm: AppViewModel, private val activity: Activity, private val library: Library, private val item: MutableState<Playable?>) : DisposableEffectResult {
    override fun dispose() {
        // Runs before release, so saveProgress is handed a player that has not been released yet.
        saveProgress(player, vm, library, item)
        player.removeListener(listener)
        player.release()
        // Back to 50 Hz when that is pinned, otherwise undo the frame-rate match.
        if (vm.stay50Hz) FrameRateMatcher.match(activity, 50f) else FrameRateMatcher.reset(activity)
    }
}
