/*
 * Copies the player's playing flag into Compose state and, when playback ends, returns to the
 * recordings list unless the recording is still active.
 */
package com.fenvavio.tv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.record.RecorderManager

class RecordingPlayerListener(
    private val playingState: MutableState<Boolean>,
    private val id: String,
    private val vm: AppViewModel,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playingState.value = isPlaying
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            val info = RecorderManager.get(id)
            // If playback ends while the recording is still active, the screen stays as it is; a
            // missing entry counts as finished.
            if (info == null || !info.active) {
                vm.navigate(Screen.Recordings)   // reached real end -> back to list
            }
        }
    }
}
