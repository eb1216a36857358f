package com.fenvavio.tv.player

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.fenvavio.tv.data.UserAgents
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The app-wide live ExoPlayer.
 *
 * When [isRecording] is on we play through the local timeshift data source instead of
 * the provider directly, so the stream is kept in the [timeshift] buffer. When off, we
 * play the provider directly and the buffer isn't touched.
 */
class LivePlayback(private val context: Context) {

    /** Set once the player has been built, so stop/release don't create it. */
    private var created = false

    val timeshift = TimeshiftBuffer(File(context.cacheDir, "timeshift"))

    /** Live-vs-recording mode, read by the data source factory below. */
    val useTimeshift = AtomicBoolean(false)

    /**
     * Written by start() and read whenever the player creates an HTTP data source, which may be on
     * another thread.
     */
    @Volatile private var agent: String = UserAgents.current

    // Built lazily on first use.
    val player: ExoPlayer by lazy {
        // Set inside the lazy block so stop(), setMuted() and release() can check it without
        // building the player.
        created = true
        val player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(
                DataSource.Factory {
                    // Decided per data source created, so a change to useTimeshift only affects
                    // sources opened after it.
                    if (useTimeshift.get()) TimeshiftDataSource(timeshift)
                    else DefaultHttpDataSource.Factory()
                        .setUserAgent(agent)
                        .setAllowCrossProtocolRedirects(true)
                        .setConnectTimeoutMs(10_000).setReadTimeoutMs(15_000).createDataSource()
                }))
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(/*minBufferMs*/ 15_000, /*maxBufferMs*/ 50_000,
                        /*bufferForPlaybackMs*/ 1_500, /*bufferForPlaybackAfterRebufferMs*/ 3_000)
                    .build(),
            )
            .build()
        player.playWhenReady = true
        // ExoPlayer itself doesn't change the display's frame rate.
        player.videoChangeFrameRateStrategy = C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
        player
    }

    var currentUrl: String? = null
        private set
    /** streamId currently loaded. */
    var currentStreamId: String? = null
        private set
    /** Whether playback currently goes through the timeshift buffer. */
    fun isRecording(): Boolean = useTimeshift.get()
    /** Bumped on each stop() so observers can react to the channel stopping. */
    var stops by mutableIntStateOf(0)
        private set

    /**
     * Load [url] as the live stream.
     * Returns true when recording is actually active (false if the URL can't be buffered).
     */
    fun start(url: String, streamId: String, rewind: Boolean, muted: Boolean, userAgent: String = UserAgents.current): Boolean {
        agent = userAgent
        timeshift.userAgent = userAgent
        // HLS can't be rewound. When off: no recording, the buffer is stopped.
        val raw = url.substringBefore('?')
        // HLS is ruled out whether .m3u8 ends the path or comes before a query, e.g.
        // "a/b.m3u8?t=1".
        val canRewind = rewind && !raw.endsWith(".m3u8") && !url.contains(".m3u8?") && timeshift.canBuffer()
        if (!canRewind) timeshift.stop()
        // Set before prepare() so the data source factory picks the right source for this item.
        useTimeshift.set(canRewind)
        // Reset on every start and stop so no open target carries over between streams.
        timeshift.openTarget = -1L
        currentUrl = url
        currentStreamId = streamId
        player.volume = if (muted) 0f else 1f

        val item = MediaItem.Builder().setUri(url).apply {
            // Only a URL ending exactly in .m3u8 gets the HLS type; one with a query string is
            // left to type inference.
            if (url.endsWith(".m3u8")) setMimeType("application/x-mpegURL")
        }.build()
        player.setMediaItem(item); player.prepare(); player.play()
        return canRewind
    }

    /** Just change the mute level — does NOT reload the stream. */
    fun setMuted(muted: Boolean) { if (created) player.volume = if (muted) 0f else 1f }

    fun stop() {
        // If the player was never created there's nothing to stop.
        if (!created) return
        // Nothing loaded: return early so stops isn't bumped.
        if (currentUrl == null && player.mediaItemCount == 0) return
        player.stop(); player.clearMediaItems(); timeshift.stop(); timeshift.openTarget = -1L
        useTimeshift.set(false); currentUrl = null; currentStreamId = null
        stops++
    }

    /**
     * stop() runs first so the timeshift buffer is stopped too; a player never created is not
     * built just to release it.
     */
    fun release() { stop(); if (created) player.release() }
}
