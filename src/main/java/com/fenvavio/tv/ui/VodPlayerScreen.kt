/*
 * Plays a film or episode in a full-screen ExoPlayer driven by the remote. The item state drives
 * playback: each new value sets library.playing and the user agent, then loads that URL at its
 * startAt. A null value closes the player. Once upNextIn is set above zero, a one-second chain
 * counts it down, and playNext then moves to the first queued episode with the rest of the queue.
 * Progress is saved on ON_STOP and by saveProgress. The track menu opens on a held OK, Down or
 * Menu.
 */
package com.fenvavio.tv.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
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
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Library
import com.fenvavio.tv.data.Playable
import com.fenvavio.tv.data.UserAgents
import com.fenvavio.tv.download.DownloadManager
import kotlinx.coroutines.delay

/**
 * Film and episode player. Plays vm.library's playing item with its own ExoPlayer (a stream, or a
 * finished download through its file:// or content:// URI) from its resume point, saves progress
 * on the way out, and counts down into the next queued episode.
 */
@Composable
fun VodPlayerScreen(vm: AppViewModel) {
    // The cast only holds when the context is an Activity. Any other context throws.
    val ctx = LocalContext.current as Activity
    val library = vm.library
    // The item is seeded once from library.playing. After that, changes flow from here into
    // library.playing.
    val item = remember { mutableStateOf(library.playing) }
    // A non-null status keeps the overlay visible.
    val status = remember { mutableStateOf<String?>(null) }
    // Seconds left before the next queued episode starts; 0 when no countdown runs.
    val upNextIn = remember { mutableIntStateOf(0) }
    val playing = remember { mutableStateOf(true) }
    val menuOpen = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    var showOverlay by remember { mutableStateOf(true) }
    // Bumping this restarts the hide timer even while showOverlay is already true, since it is an
    // effect key.
    var showNonce by remember { mutableIntStateOf(0) }
    // okDown is true between OK's down and up. okHeld is set once an auto-repeat arrives, so the
    // release does not also toggle playback.
    var okDown by remember { mutableStateOf(false) }
    var okHeld by remember { mutableStateOf(false) }
    // tick is the position sampled once a second. It drives the clock and the progress bar.
    var tick by remember { mutableLongStateOf(0L) }
    // User agent of the current item, read by the data source each time one is made.
    val agent = remember { arrayOf(UserAgents.current) }

    // The player is remembered for the screen's life, and every item plays through it.
    val player = remember {
        // DefaultDataSource reads file:// and content:// (downloads) itself and hands http on.
        val dsf = DataSource.Factory {
            // This factory runs each time a data source is made and reads agent[0] at that moment,
            // so a new agent applies from the next source on. The timeouts are 12 s to connect and
            // 15 s per read.
            DefaultDataSource.Factory(
                ctx,
                DefaultHttpDataSource.Factory()
                    .setUserAgent(agent[0])
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(12_000)
                    .setReadTimeoutMs(15_000)
            ).createDataSource()
        }
        ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dsf))
            .build()
            .apply {
                playWhenReady = true
                // The listener matches the display rate itself.
                setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
            }
    }

    // poke shows the overlay and restarts its hide timer.
    fun poke() {
        showOverlay = true
        showNonce += 1
    }

    // The next queued episode, carrying the rest of the queue.
    fun playNext() {
        // The countdown is cleared first. Trace with queue [B, C]: item becomes B with upNext [C],
        // then C with none, and from C the player closes.
        val cur = item.value ?: return
        upNextIn.intValue = 0
        val next = cur.upNext.firstOrNull() ?: return vm.closePlayer()
        item.value = next.copy(upNext = cur.upNext.drop(1))
    }

    // The key is the remembered player, which never changes, so this runs once per visit.
    DisposableEffect(player) { VodPlayerEffect(player, vm, status, library, item, upNextIn, playing, ctx)(this) }

    // Backgrounded: save where we are and pause; OK resumes on return.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is added here. VodLifecycleDisposer is the cleanup returned for it.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // The position is saved before pausing, so the stored point is where playback
                // stopped.
                saveProgress(player, vm, library, item)
                player.pause()
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        VodLifecycleDisposer(lifecycleOwner, obs)
    }

    // Any new item value reruns this. The agent is set before setMediaItem and prepare, so the
    // data source made during prepare uses the new item's agent.
    LaunchedEffect(item.value) {
        val p = item.value
        if (p == null) {
            vm.closePlayer()
            return@LaunchedEffect
        }
        library.playing = p
        agent[0] = p.userAgent ?: UserAgents.current
        status.value = null
        // startAt is the starting position in milliseconds.
        player.setMediaItem(MediaItem.fromUri(p.url), p.startAt)
        player.prepare()
        player.playWhenReady = true
        poke()
    }
    LaunchedEffect(Unit) {
        // Subtitle preferences are applied once per screen, before focus is requested.
        vm.applySubtitlePrefs(player)
        runCatching { focus.requestFocus() }
    }
    // One step of the up-next countdown a second; reaching 0 starts the next episode. Back sets it
    // to 0, which cancels the pending step.
    LaunchedEffect(upNextIn.intValue) {
        // n is captured before the delay. If the value changes meanwhile, this run is cancelled.
        // Trace: 5 becomes 4, 3, 2, 1 a second apart, and a second after 1 playNext runs.
        val n = upNextIn.intValue
        if (n <= 0) return@LaunchedEffect
        delay(1_000)
        if (n == 1) playNext() else upNextIn.intValue = n - 1
    }
    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled as the screen leaves.
        while (true) {
            tick = player.currentPosition
            delay(1_000)
        }
    }
    // The overlay hides 4.5 s after the last poke, but only while playing.
    LaunchedEffect(showOverlay, showNonce, playing.value) {
        if (showOverlay && playing.value) {
            delay(4_500)
            showOverlay = false
        }
    }

    // The back action is built once. It holds the state objects themselves, so it reads their
    // current values when run.
    val back = remember { VodPlayerAction(vm, menuOpen, focus, upNextIn, item, playing) }
    BackHandler { back() }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent { ev ->
                if (menuOpen.value) false
                else if (ev.key == Key.Enter || ev.key == Key.DirectionCenter) {
                    // Tap OK to pause/resume (or start the next episode now); hold it for the options.
                    when (ev.type) {
                        KeyEventType.KeyDown -> {
                            // repeatCount above 0 comes only from auto-repeat while OK is held.
                            // The first repeat opens the menu, and okDown makes sure the press
                            // began on this screen.
                            if (okDown && ev.nativeKeyEvent.repeatCount > 0 && !okHeld) {
                                okHeld = true; menuOpen.value = true
                            }
                            okDown = true
                        }
                        KeyEventType.KeyUp -> {
                            // A short release plays the next episode at once during a countdown,
                            // and otherwise toggles playback.
                            if (okDown && !okHeld) {
                                if (upNextIn.intValue > 0) playNext()
                                else { player.playWhenReady = !player.playWhenReady; poke() }
                            }
                            // Both flags are reset on release, ready for the next press.
                            okDown = false; okHeld = false
                        }
                    }
                    // OK's down and up are both consumed, so no child sees them.
                    true
                }
                else if (ev.type != KeyEventType.KeyDown) false
                else when (ev.key) {
                    // Left and right seek 30 s, and rewind and fast-forward seek 5 min. Backward
                    // seeks are clamped at 0, and forward seeks have no bound here.
                    Key.DirectionLeft -> { player.seekTo((player.currentPosition - 30_000).coerceAtLeast(0)); poke(); true }
                    Key.DirectionRight -> { player.seekTo(player.currentPosition + 30_000); poke(); true }
                    Key.MediaRewind -> { player.seekTo((player.currentPosition - 300_000).coerceAtLeast(0)); poke(); true }
                    Key.MediaFastForward -> { player.seekTo(player.currentPosition + 300_000); poke(); true }
                    Key.MediaPlayPause -> { player.playWhenReady = !player.playWhenReady; poke(); true }
                    // Down and Menu open the options without showing the overlay.
                    Key.DirectionDown, Key.Menu -> { menuOpen.value = true; true }
                    else -> false
                }
            }
            .focusRequester(focus).focusable()
    ) {
        ScreenPlayerView(player)

        AnimatedVisibility(
            visible = menuOpen.value, modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally { it } + fadeIn(),
            exit = slideOutHorizontally { it } + fadeOut()
        ) {
            // The track menu gets the focus requester to hand focus back to.
            VodPlayerTrackMenu(vm, player, menuOpen, focus)(this)
        }

        val p = item.value
        val next = p?.upNext?.firstOrNull()
        // The up-next card shows only while counting down and a next episode exists.
        if (upNextIn.intValue > 0 && next != null) {
            Column(
                Modifier.align(Alignment.BottomEnd).padding(40.dp)
                    .background(Color(0xE607090C), RoundedCornerShape(12.dp))
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text("UP NEXT IN ${upNextIn.intValue}", color = Palette.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                // A blank subtitle falls back to the title.
                Text(next.subtitle.ifBlank { next.title }, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("OK play now  ·  Back to leave", color = Palette.textMuted, fontSize = 12.sp)
            }
        }

        // The control overlay stays hidden while the options menu is open or a countdown runs, so
        // it does not cover them.
        AnimatedVisibility(
            visible = (showOverlay || !playing.value || status.value != null) && !menuOpen.value && upNextIn.intValue == 0,
            enter = fadeIn(), exit = fadeOut(),
            modifier = Modifier.fillMaxSize()
        ) {
            Box(Modifier.fillMaxSize()) {
                status.value?.let { StatusLine(it) }
                if (p != null) Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xD9000000), Color(0xF0000000))))
                        .padding(start = 40.dp, top = 80.dp, end = 40.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(p.title, color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (p.subtitle.isNotBlank()) Text(p.subtitle, color = Palette.textSoft, fontSize = 14.sp, maxLines = 1)
                    // An unset or zero duration gives null: the bar stays empty and no total is
                    // shown. Example: a tick of 600000 over 2400000 gives 0.25.
                    val duration = player.duration.takeIf { it != C.TIME_UNSET && it > 0 }
                    ProgressBar(progress = if (duration != null) (tick.toFloat() / duration).coerceIn(0f, 1f) else 0f, modifier = Modifier.fillMaxWidth(), height = 5.dp)
                    Row(Modifier.fillMaxWidth()) {
                        Text(fmtClock(tick), Modifier.weight(1f), color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        if (duration != null) Text(fmtClock(duration), color = Palette.textSoft, fontSize = 14.sp)
                    }
                    val head = if (playing.value) "▶" else "❚❚"
                    Text("$head   OK pause  ·  ◀ ▶ 30s  ·  ◀◀ ▶▶ 5 min  ·  ▼ or hold OK for options", color = Palette.textMuted, fontSize = 12.sp)
                }
            }
        }
    }
}

/** The player's DisposableEffect: listens to the player and hands back the cleanup that saves and releases it. */
internal fun vodPlayerEffect(
    player: ExoPlayer, vm: AppViewModel, status: MutableState<String?>, library: Library, item: MutableState<Playable?>,
    upNextIn: MutableIntState, playing: MutableState<Boolean>, activity: Activity, scope: DisposableEffectScope,
): DisposableEffectResult {
    // The listener gets the shared states. The returned VodPlayerDisposer receives the player, the
    // listener and the item, for use when the effect is disposed.
    val listener = VodPlayerListener(vm, status, player, library, item, upNextIn, playing, activity)
    player.addListener(listener)
    return VodPlayerDisposer(player, listener, vm, activity, library, item)
}

/** Back: closes the options, or stops the up-next countdown and leaves, or leaves. */
internal fun vodPlayerAction(
    vm: AppViewModel, menuOpen: MutableState<Boolean>, focus: FocusRequester, upNextIn: MutableIntState,
    item: MutableState<Playable?>, playing: MutableState<Boolean>,
): Any = when {
    // With the menu open, Back only closes it and refocuses the player. Otherwise it clears the
    // countdown and closes the player.
    menuOpen.value -> { menuOpen.value = false; runCatching { focus.requestFocus() } }
    else -> { upNextIn.intValue = 0; vm.closePlayer() }
}

/** Saves how far the item has played to the watch history, and to its download when it is one. */
internal fun saveProgress(player: ExoPlayer, vm: AppViewModel, library: Library, item: MutableState<Playable?>) {
    // Without an item nothing is saved. A downloaded item also has its position stored under its
    // id in DownloadManager.
    val p = item.value ?: return
    library.savePosition(p, player.currentPosition, player.duration)
    if (p.downloadId != null) DownloadManager.savePosition(p.id, player.currentPosition, player.duration)
}
