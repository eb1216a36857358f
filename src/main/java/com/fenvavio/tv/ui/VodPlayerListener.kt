/*
 * Keeps shared Compose state in step with ExoPlayer events: the status text, the playing flag and
 * a display rate matched to the video's frame rate. When playback ends, it saves progress and then
 * either starts the up-next countdown or closes the player.
 */
package com.fenvavio.tv.ui

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Library
import com.fenvavio.tv.data.Playable
import com.fenvavio.tv.player.FrameRateMatcher

internal class VodPlayerListener(private val vm: AppViewModel, private val status: MutableState<String?>, private val player: ExoPlayer, private val library: Library, private val item: MutableState<Playable?>, private val upNextIn: MutableIntState, private val playing: MutableState<Boolean>, private val activity: Activity) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            // Set only when status is null, so an existing message such as an error stays.
            Player.STATE_BUFFERING -> if (status.value == null) status.value = "Buffering…"
            Player.STATE_READY -> status.value = null
            Player.STATE_ENDED -> {
                saveProgress(player, vm, library, item)
                // Any non-empty upNext list sets the countdown to 5; a null item or an empty list
                // closes the player.
                if (item.value?.upNext?.isNotEmpty() == true) upNextIn.intValue = 5 else vm.closePlayer()
            }
        }
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
    /**
     * With no video format, -1f is passed as the frame rate.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) { FrameRateMatcher.match(activity, player.videoFormat?.frameRate ?: -1f, null) }
    override fun onPlayerError(error: PlaybackException) { status.value = "Couldn't play this (${error.errorCodeName}). Try again or pick another." }
}
