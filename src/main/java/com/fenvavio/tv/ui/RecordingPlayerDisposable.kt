/*
 * Effect cleanup for a recording player: it detaches the listener, then releases the player, so
 * the player cannot be used afterwards.
 */
package com.fenvavio.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class RecordingPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: RecordingPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
