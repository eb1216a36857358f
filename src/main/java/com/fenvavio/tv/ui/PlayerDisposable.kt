package com.fenvavio.tv.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.player.FrameRateMatcher
import com.fenvavio.tv.player.LivePlayback

/** The player screen's DisposableEffect cleanup: detaches the listener,
 *  mutes playback and restores the display rate. */
internal class PlayerDisposable(
    private val player: ExoPlayer,
    private val listener: PlayerListener,
    private val live: LivePlayback,
    private val vm: AppViewModel,
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        // Detached first, so late player events (errors, ENDED) no longer change this screen's
        // state after it leaves.
        player.removeListener(listener)
        // Playback is muted here, not released.
        live.setMuted(true)
        // keep the display at 50 Hz if requested, otherwise restore the default mode
        if (vm.stay50Hz) {
            FrameRateMatcher.match(activity, 50f)
        } else {
            FrameRateMatcher.reset(activity)
        }
    }
}
