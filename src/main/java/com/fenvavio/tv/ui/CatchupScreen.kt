package com.fenvavio.tv.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import kotlinx.coroutines.delay

/**
 * Catch-up player. Plays a channel's archive from the chosen moment, trying each source that carries
 * the channel in turn, and hands over to live once a programme that is still airing catches up with now.
 */
private const val MIN = 60_000L

/** Catch-up URL style that last played, per subscription. */
internal val workingStyle = HashMap<String?, Int>()

@Composable
fun CatchupScreen(vm: AppViewModel) {
    val req = vm.catchup
    // With no request there is nothing to play, so this goes back to the guide without building a
    // player.
    if (req == null) {
        vm.navigate(Screen.Guide)
        return
    }
    val ctx = LocalContext.current as Activity

    // Every playlist that carries this channel's catch-up; tried in order until one plays.
    val sources = remember(req) {
        // With no other playlist, falls back to the request's own channel.
        vm.catchupSources(req.channel).ifEmpty { listOf(req.channel) }
    }
    var srcIndex by remember { mutableIntStateOf(0) }
    // Starts with the style that last played for the first source's subscription.
    var style by remember { mutableIntStateOf(workingStyle[sources[0].subId] ?: 0) }

    // Seconds spent buffering, for the stall watchdog.
    var bufferingSecs by remember { mutableIntStateOf(0) }

    // Wall-clock start of the archive window currently loaded.
    var urlStart by remember { mutableLongStateOf(req.from) }
    // A seek target that is serviced by reloading the stream.
    var pendingSeek by remember { mutableStateOf<Long?>(null) }

    var status by remember { mutableStateOf<String?>("Loading catch-up…") }
    var finalError by remember { mutableStateOf(false) }
    var showOverlay by remember { mutableStateOf(true) }

    // Retries in place before switching style or source.
    val maxFails = 2
    var fails by remember { mutableIntStateOf(0) }
    // Whether the player is playing (for the transport icon).
    var playing by remember { mutableStateOf(true) }
    // Track menu (audio/subtitle) opened with Menu, D-pad Down or a held OK.
    var menuOpen by remember { mutableStateOf(false) }
    // Wall-clock now, refreshed every second.
    var tick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var showNonce by remember { mutableIntStateOf(0) }
    // OK key held down, and whether the hold already opened the menu.
    var okDown by remember { mutableStateOf(false) }
    var okHeld by remember { mutableStateOf(false) }

    // Scheduled retry: when (wall-clock) to reload, and the position to reload from.
    var retryAtMs by remember { mutableLongStateOf(0L) }
    var retryWall by remember { mutableLongStateOf(0L) }
    val requester = remember { FocusRequester() }
    // User agent of the current source, read by the data source on each request.
    val agent = remember { arrayOf(vm.agentFor(sources[0].subId)) }

    val player = remember {
        val dsf = DataSource.Factory {
            DefaultHttpDataSource.Factory()
                .setUserAgent(agent[0])
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(12_000)
                .setReadTimeoutMs(15_000)
                .createDataSource()
        }
        ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dsf))
            .build()
            .apply {
                playWhenReady = true
                // Leave the display refresh rate as it is.
                setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
            }
    }

    // The programme is still airing, so catching up with now means going live.
    val isLiveProgramme = req.progEnd > System.currentTimeMillis()
    fun wallNow(): Long = urlStart + player.currentPosition.coerceAtLeast(0)
    fun urlShown(): Long = pendingSeek ?: wallNow()
    /** Furthest wall-clock moment a seek may reach. */
    fun maxWall() = minOf(System.currentTimeMillis() - 15_000, req.progEnd + 900_000L)

    fun goLive() {
        // Stops the archive before the live stream takes over.
        player.stop()
        vm.joinLive(req.channel, req.returnTo)
    }

    // (Re)build the stream for the current source, starting at the requested wall-clock position.
    fun load(at: Long): Boolean {
        val ch = sources[srcIndex]
        // Example: a request at 10:07:42 loads a window from 10:07:00, and playback starts 42 s
        // into it through the offset passed to setMediaItem.
        val startWall = (at / MIN) * MIN                          // archive servers want whole minutes
        // Run to 15 minutes past the programme, and at least 10 minutes.
        val endMs = maxOf(req.progEnd + 900_000L, startWall + 600_000L)
        // The extra minute covers a partial last minute. Example: 47.5 minutes between startWall
        // and endMs asks for 48.
        val minutes = ((endMs - startWall) / MIN).toInt() + 1
        // With no URL, nothing is loaded, urlStart keeps describing the old window and false
        // tells a retry to fail over.
        val url = vm.catchupUrl(ch, startWall, minutes, style) ?: return false
        // This must come before prepare(), because the data source factory reads agent[0] each
        // time it creates a data source.
        agent[0] = vm.agentFor(ch.subId)
        urlStart = startWall
        bufferingSecs = 0
        player.setMediaItem(MediaItem.fromUri(url), (at - startWall).coerceAtLeast(0))
        player.prepare()
        return true
    }

    /**
     * A stalled or failed stream. Retry in place a few times, then with the other URL style, then
     * on the next playlist carrying this channel. Only when every source is exhausted do we give up.
     */
    fun failover(reason: String) {
        if (finalError) return
        // Before anything has played, wallNow() is the window start, which can fall before
        // req.from after rounding down to the minute.
        val lastGood = (wallNow()).coerceAtLeast(req.from)
        retryWall = lastGood
        fails += 1
        // The order is: in-place retries, then style 1 once, then the next source. A source whose
        // remembered style is already 1 goes straight to the next source. fails resets at each
        // switch, so every step gets its own retries.
        when {
            fails <= maxFails -> status = "Reconnecting…"          // retry in place from the last good moment
            style == 0 -> { style = 1; fails = 0
                status = "Reconnecting…" }
            srcIndex < sources.lastIndex -> {                      // try the next playlist
                srcIndex++; style = workingStyle[sources[srcIndex].subId] ?: 0; fails = 0
                status = "Trying " + vm.subscriptionName(sources[srcIndex].subId) + "…"
            }
            else -> {                                              // every source failed — final
                finalError = true
                status = "Catch-up isn't available for this programme ($reason). OK to try again, Back to leave."
                // A final error returns here, so no retry is scheduled.
                player.stop(); return
            }
        }
        // Clearing this cancels any debounced reload, so it can't race the scheduled retry.
        pendingSeek = null
        player.stop()
        retryWall = lastGood
        // The first in-place retry and the first try after a switch wait 1 s. Later retries wait 3
        // s.
        val delayMs = if (fails <= 1) 1_000L else 3_000L
        // The once-a-second loop picks this up. A value of 0 means no retry is pending.
        retryAtMs = System.currentTimeMillis() + delayMs
    }

    /**
     * Move the playhead to a wall-clock moment: within the loaded window if it's inside it, else
     * through a reload. Reaching now on a programme that is still airing goes live.
     */
    fun seekTo(target: Long) {
        if (finalError) return
        // This uses the same 20 s margin as the automatic live handover in the ticker.
        if (isLiveProgramme && target >= System.currentTimeMillis() - 20_000) {
            goLive()
            return
        }
        // The range is 5 minutes before the programme up to maxWall(): 15 s behind now, and no
        // later than 15 minutes after the end.
        val clamped = target.coerceIn(req.progStart - 300_000, maxWall())
        val offset = clamped - urlStart
        val duration = player.duration
        // Seek inside the loaded window only if no reload is pending, the stream is seekable and
        // the offset lies within a known duration. Otherwise the target waits for the debounced
        // reload.
        if (pendingSeek == null && player.isCurrentMediaItemSeekable && offset >= 0 &&
            duration != C.TIME_UNSET && offset < duration) {
            player.seekTo(offset)
        } else {
            // Each change restarts the 700 ms debounce, and urlShown() returns this target, so
            // repeated presses add up before one reload.
            pendingSeek = clamped
        }
        showOverlay = true; showNonce += 1
    }

    fun poke() {
        showOverlay = true
        showNonce += 1
    }

    // Start over with the first source after a final error.
    fun retryAll() {
        finalError = false
        srcIndex = 0
        // Starts from style 0 rather than the remembered style.
        style = 0
        fails = 0
        status = "Loading catch-up…"
        // Resumes from the last good moment recorded by failover, or the requested start if there
        // is none.
        if (!load(if (retryWall > 0) retryWall else req.from)) failover("no catch-up address")
    }

    LaunchedEffect(req) {
        vm.applySubtitlePrefs(player)
        if (!load(req.from)) failover("no catch-up address")
    }
    LaunchedEffect(pendingSeek) {
        val target = pendingSeek ?: return@LaunchedEffect
        delay(700)                              // short debounce so rapid ◀/▶ doesn't hammer
        load(target)
        // Once cleared, urlShown() follows the new window through wallNow().
        pendingSeek = null
    }

    // Once a second: refresh the clock, run a scheduled retry, fail over after 15 s of buffering,
    // and go live once a programme that is still airing catches up with now.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            tick = System.currentTimeMillis()
            // A range starting at 1 skips the 0 "none" value and fires once the scheduled time has
            // passed.
            if (retryAtMs in 1..tick) {
                retryAtMs = 0
                if (!load(retryWall)) failover("no catch-up address")
            }
            // Buffering only counts while playback is wanted, no seek reload is pending and no
            // final error is shown. Otherwise the count resets.
            if (player.playbackState == Player.STATE_BUFFERING &&
                player.playWhenReady && pendingSeek == null && !finalError) {
                if (++bufferingSecs >= 15) {
                    failover("stalled")
                }
            } else {
                bufferingSecs = 0
            }
            // This only fires while actually playing, so a paused or buffering player stays in
            // catch-up.
            if (isLiveProgramme && player.isPlaying && wallNow() >= tick - 20_000) {
                goLive()
            }
        }
    }

    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
                if (isPlaying) {
                    // A successful play resets the ladder, so a later stall starts again with
                    // in-place retries.
                    fails = 0
                    status = null
                    // Remembers the style that works for this subscription. It is read when this
                    // screen starts and when failover moves to a source.
                    workingStyle[sources[srcIndex].subId] = style
                }
            }
            override fun onPlaybackStateChanged(state: Int) {
                // Reaching the end of the window is handled like a failure: failover reloads from
                // the last position, or moves on.
                if (state == Player.STATE_ENDED) failover("ended")
            }
            override fun onPlayerError(error: PlaybackException) {
                failover(error.localizedMessage ?: "playback error")
            }
        }
        player.addListener(listener)
        // The player is released here and nowhere else.
        onDispose { player.removeListener(listener); player.release() }
    }

    // Lifecycle: stop when backgrounded; resume from the same position on return.
    val lifecycleOwner = LocalLifecycleOwner.current
    var resumeAt by remember { mutableLongStateOf(0L) }
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // Saves the wall-clock position, not the stream offset, because the reload
                    // builds a new window.
                    resumeAt = wallNow(); player.stop()
                }
                Lifecycle.Event.ON_START -> {
                    // A value of 0 means there is nothing to resume.
                    if (resumeAt > 0) { load(resumeAt); resumeAt = 0 }
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // Show the controls then let them fade while playing.
    LaunchedEffect(showOverlay, showNonce, playing) {
        // While paused the controls stay up. showNonce restarts the 4.5 s timer on each
        // interaction.
        if (showOverlay && playing) {
            delay(4_500)
            showOverlay = false
        }
    }

    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    BackHandler {
        when {
            menuOpen -> { menuOpen = false; runCatching { requester.requestFocus() } }
            // The first Back while playing only hides the controls. When paused, after an error or
            // with the controls hidden, Back leaves.
            showOverlay && playing && !finalError -> showOverlay = false
            else -> { player.stop(); vm.navigate(req.returnTo) }
        }
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent { ev ->
                // The menu takes the keys; the release of the OK held to open it lands there too.
                if (menuOpen) { okDown = false; okHeld = false; false }
                else if (ev.key == Key.Enter || ev.key == Key.DirectionCenter) {
                    // Tap OK to pause/resume (or retry after a final error); hold it for the options menu.
                    when (ev.type) {
                        KeyEventType.KeyDown -> {
                            // An auto-repeated KeyDown while OK is down means a hold. okHeld stops
                            // the menu from reopening and stops the KeyUp from toggling pause.
                            if (okDown && ev.nativeKeyEvent.repeatCount > 0 && !okHeld) {
                                okHeld = true; menuOpen = true
                            }
                            okDown = true
                        }
                        KeyEventType.KeyUp -> {
                            // Only a tap, not a hold, toggles pause or retries.
                            if (okDown && !okHeld) {
                                if (finalError) retryAll()
                                else { player.playWhenReady = !player.playWhenReady; poke() }
                            }
                            okDown = false; okHeld = false
                        }
                    }
                    // Both the down and the up of OK are consumed so nothing else reacts to them.
                    true
                }
                else if (ev.type != KeyEventType.KeyDown) false
                else when (ev.key) {
                    // Seeks start from urlShown(), so presses during the debounce build on the
                    // pending target.
                    Key.DirectionLeft -> { seekTo(urlShown() - 30_000); true }
                    Key.DirectionRight -> { seekTo(urlShown() + 30_000); true }
                    Key.MediaRewind -> { seekTo(urlShown() - 300_000); true }
                    Key.MediaFastForward -> { seekTo(urlShown() + 300_000); true }
                    Key.DirectionDown -> { menuOpen = true; showOverlay = true; true }
                    Key.Menu, Key.F2 -> { menuOpen = true; showOverlay = true; true }
                    else -> false
                }
            }
            .focusRequester(requester).focusable()
    ) {
        AndroidView(
            factory = { c ->
                PlayerView(c).apply {
                    useController = false                              // we draw the overlay ourselves
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                    keepScreenOn = true
                    styleSubtitles()
                    setPlayer(player)
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // Audio / subtitle chooser.
        androidx.compose.animation.AnimatedVisibility(
            visible = menuOpen, modifier = Modifier.align(Alignment.CenterEnd),
            enter = androidx.compose.animation.slideInHorizontally { it } + androidx.compose.animation.fadeIn(),
            exit = androidx.compose.animation.slideOutHorizontally { it } + androidx.compose.animation.fadeOut()
        ) {
            val menuActions = buildList {
                if (isLiveProgramme) add(MenuAction("●  Go live") {
                    goLive()
                })
                add(MenuAction("⟲  Back to the start") {
                    seekTo(req.from)
                })
            }
            TrackMenu(
                vm = vm, player = player, onPreviousChannel = null, actions = menuActions,
                onClose = {
                    menuOpen = false
                    // Restore focus to the root so catch-up keys keep working after the menu closes.
                    runCatching { requester.requestFocus() }
                }
            )
        }

        val now = tick
        val pos = urlShown()
        androidx.compose.animation.AnimatedVisibility(
            visible = (showOverlay || !playing || status != null) && !menuOpen,
            enter = androidx.compose.animation.fadeIn(), exit = androidx.compose.animation.fadeOut(),
            modifier = Modifier.fillMaxSize()
        ) {
            Box(Modifier.fillMaxSize()) {
                status?.let {
                    Text(
                        it,
                        Modifier.align(Alignment.TopCenter).padding(top = 30.dp)
                            .background(Color(0xD907090C), RoundedCornerShape(10.dp))
                            .padding(horizontal = 18.dp, vertical = 10.dp),
                        color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                }
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xD9000000), Color(0xF0000000))))
                        .padding(start = 40.dp, top = 80.dp, end = 40.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("⟲ CATCH-UP", color = Palette.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(req.title, color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Name the subscription once a specific source is playing.
                    val showFeed = sources[srcIndex].subId != null || srcIndex > 0
                    Text(
                        vm.channelLabel(req.channel) + "  ·  " + formatTime(req.progStart) + "–" + formatTime(req.progEnd) +
                            (if (showFeed) "  ·  via " + vm.subscriptionName(sources[srcIndex].subId) else ""),
                        color = Palette.textSoft, fontSize = 14.sp, maxLines = 1
                    )
                    // Progress through the programme: window start + in-stream play position.
                    val progDur = (req.progEnd - req.progStart).coerceAtLeast(1L)
                    val progFrac = ((pos - req.progStart).toFloat() / progDur).coerceIn(0f, 1f)
                    ProgressBar(progress = progFrac, modifier = Modifier.fillMaxWidth(), height = 5.dp)
                    Row(Modifier.fillMaxWidth()) {
                        Text("Watching " + formatTime(pos) +
                            (if (pendingSeek != null) " ⏩" else ""), Modifier.weight(1f), color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        val behind = if (isLiveProgramme) {
                            // Example: 95 minutes behind shows "1h 35m behind live".
                            val behindMin = ((now - pos) / MIN).coerceAtLeast(0L)
                            if (behindMin >= 60) "${behindMin / 60}h ${behindMin % 60}m behind live" else "$behindMin min behind live"
                        } else "ends " + formatTime(req.progEnd)
                        Text(behind, color = Palette.textSoft, fontSize = 14.sp)
                    }
                    val head = if (playing) "▶" else "❚❚"
                    val tail = "   OK pause  ·  ◀ ▶ 30s  ·  ◀◀ ▶▶ 5 min  ·  ▼ or hold OK for options" +
                        if (isLiveProgramme) "  ·  skip past now to go live" else ""
                    Text("$head$tail", color = Palette.textMuted, fontSize = 12.sp)
                }
            }
        }
    }
}
