package com.fenvavio.tv.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.player.FrameRateMatcher

class CatchupPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: CatchupPlayerListener,
    private val vm: AppViewModel,
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed before release. The display mode then returns to 50 Hz when
        // stay50Hz is set, or is reset otherwise.
        player.removeListener(listener); player.release()
        if (vm.stay50Hz) FrameRateMatcher.match(activity, 50f)
        else FrameRateMatcher.reset(activity)
    }
}
