package com.fenvavio.tv.ui

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.player.FrameRateMatcher

class CatchupPlayerListener(
    private val sources: List<Channel>,
    private val req: AppViewModel.CatchupRequest,
    private val vm: AppViewModel,
    private val status: MutableState<String?>,
    private val fails: MutableIntState,
    private val srcIndex: MutableIntState,
    private val style: MutableIntState,
    private val player: ExoPlayer,
    private val urlStart: MutableLongState,
    private val finalError: MutableState<Boolean>,
    private val retryWall: MutableLongState,
    private val pending: MutableState<Long>,
    private val retryAt: MutableLongState,
    private val playing: MutableState<Boolean>,
    private val activity: Activity,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            writeStatus(status, null)
            // Fails drops to zero on every READY, so it counts only failures since the last
            // successful start.
            writeFails(fails, 0)
            // remember the style that worked for this source
            workingStyle[sources[readSrcIndex(srcIndex)].subId] = readStyle(style)
        }
        else if (state == Player.STATE_ENDED) {
            val wall = wall(player, urlStart)
            val now = System.currentTimeMillis()
            // For example, with progEnd ten minutes ahead and wall two minutes behind now,
            // playback has caught up with the still-running programme, so go live. Wall earlier
            // than both progEnd and a minute ago counts as an early end.
            if (req.progEnd > now - 60_000L && wall >= now - 180_000L) goLive(player, vm, req)
            else if (wall < minOf(req.progEnd, now - 60_000L)) failed(req, sources, vm, player, finalError, urlStart, retryWall, fails, status, style, srcIndex, pending, retryAt, "stream ended early")
            else {
                // Playback reached the programme end, or within a minute of now, so announce it
                // and return.
                vm.flash = "End of ${req.title}"
                vm.navigate(req.returnTo)
            }
        }
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) = writePlaying(playing, isPlaying)
    /**
     * Reason text comes from the Media3 code name, e.g. ERROR_CODE_IO_BAD_HTTP_STATUS becomes "io
     * bad http status".
     */
    override fun onPlayerError(error: PlaybackException) = failed(req, sources, vm, player, finalError, urlStart, retryWall, fails, status, style, srcIndex, pending, retryAt, error.errorCodeName.removePrefix("ERROR_CODE_").lowercase().replace('_', ' '))
    /**
     * A missing video format is passed as -1f.
     */
    override fun onRenderedFirstFrame() = FrameRateMatcher.match(activity, player.videoFormat?.frameRate ?: -1f, null)
}
