package com.fenvavio.tv.ui

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.player.FrameRateMatcher

/** Reacts to Media3 player events: buffering status, video-info readout,
 *  and the failover ladder (retry in place → walk the stream's alternates →
 *  give up with a message). */
internal class PlayerListener(
    private val status: MutableState<String?>,
    private val retries: MutableIntState,
    private val retryNonce: MutableIntState,
    private val player: ExoPlayer,
    private val activity: Activity,
    private val videoInfo: MutableState<String?>,
    private val latestSources: State<List<Channel>>,
    private val latestSourceIndex: State<Int>,
    private val latestChannelId: State<String>,
    private val sourceChoice: MutableState<Pair<String, Int>?>,
) : Player.Listener {
    /**
     * A repeated STATE_ENDED also counts as a retry request: bumping the nonce ends the stream
     * only to restart it.
     */
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            // Only fills an empty status, so "Reconnecting…" or "Switching…" stays visible while
            // the player rebuffers.
            Player.STATE_BUFFERING -> if (status.value == null) status.value = "Buffering…"
            // Reaching READY resets the retry count, so a later failure starts the ladder from
            // in-place retries again.
            Player.STATE_READY -> { status.value = null; retries.intValue = 0 }
            Player.STATE_ENDED -> retryNonce.intValue++  // retry when the stream ends
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        val fps = player.videoFormat?.frameRate ?: -1f
        // Match the display refresh rate to the source frame rate.
        FrameRateMatcher.match(activity, fps)
        // fps is -1 when no format is known, so anything at or below 1 shows "50Hz". For example,
        // 25.0 shows "25fps".
        val rate = if (fps > 1f) "${fps.toInt()}fps" else "50Hz"
        // A height of 0 clears the readout.
        videoInfo.value = if (videoSize.height > 0) "${videoSize.height}p · $rate" else ""
    }

    override fun onPlayerError(error: PlaybackException) {
        // Progressive ladder: retry in place → walk source alternates → give up with a message.
        val alternate = latestSources.value.size - 1 - latestSourceIndex.value
        when {
            // Already retried and another source remains: switch to it.
            retries.intValue >= 1 && alternate > 0 -> {
                // Index + 2 is the next source counted from 1: at index 0 of 3 this reads "source
                // 2 of 3".
                status.value = "Stream problem. Switching to source ${latestSourceIndex.value + 2} of ${latestSources.value.size}…"
                retries.intValue = 0
                sourceChoice.value = latestChannelId.value to (latestSourceIndex.value + 1)
            }
            // Retry in place, up to 5 times.
            retries.intValue < 5 -> {
                retries.intValue++
                status.value = "Reconnecting… (${retries.intValue}/5)"
                retryNonce.intValue++
            }
            else -> {
                // The nonce is not bumped here, so playback stays stopped until the user acts.
                status.value = "This channel isn't playing. Try another, or change Stream format in Settings."
            }
        }
    }
}
