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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.record.RecorderManager
import com.fenvavio.tv.record.RecordingDataSource
import kotlinx.coroutines.delay
import java.util.Date

/**
 * Plays vm.playingRecordingId off disk, one media item per part, through RecordingDataSource: from
 * the start, or (playingRecordingTail) a few MB before the live end of its newest part. Parts that a
 * running recording adds are queued as they appear.
 */
@Composable
fun RecordingPlayerScreen(vm: AppViewModel) {
    // With no recording chosen, the screen goes back to the list and composes nothing else.
    val id = vm.playingRecordingId
    if (id == null) {
        vm.navigate(Screen.Recordings)
        return
    }
    // The cast only holds when the composable sits directly in an Activity's context. Any other
    // context throws here.
    val ctx = LocalContext.current as Activity
    // This is read once for the life of the screen, so later changes to vm.playingRecordingTail do
    // not move the start point.
    val tail = remember { vm.playingRecordingTail }
    val recording = RecorderManager.get(id)
    // This is 0 when the recording is unknown or has no parts yet. A different count on a later
    // composition restarts the effect below.
    val parts = recording?.parts?.size ?: 0
    val playing = remember { mutableStateOf(true) }
    // Parts handed to the player so far (by part index).
    var added by remember { mutableIntStateOf(0) }
    var showOverlay by remember { mutableStateOf(true) }
    val focus = remember { FocusRequester() }

    val player = remember {
        ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DataSource.Factory { RecordingDataSource() }))
            .build()
            .apply { playWhenReady = true }
    }
    // The listener gets the playing state, the id and the view model. The returned
    // RecordingPlayerDisposable is the cleanup run when this effect leaves composition.
    DisposableEffect(player) {
        val listener = RecordingPlayerListener(playing, id, vm)
        player.addListener(listener)
        RecordingPlayerDisposable(player, listener)
    }

    LaunchedEffect(parts) {
        if (parts <= added) return@LaunchedEffect
        // Watching from live starts at the newest part, near its end.
        val from = if (added == 0 && tail) parts - 1 else added
        // This is captured before the new items go in. A player that had run out of parts is then
        // known to need moving onto the first new one.
        val ended = player.playbackState == Player.STATE_ENDED
        for (i in from until parts) {
            val query = if (tail && added == 0 && i == from) "?tail=1" else ""
            player.addMediaItem(MediaItem.fromUri("recording://$id/$i$query"))
        }
        added = parts
        // The player is idle before its first prepare, so the first batch prepares it. Later
        // batches only append, unless playback had ended.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        else if (ended) player.seekToNextMediaItem()
    }
    // runCatching absorbs the throw requestFocus raises if the requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Both values are keys. Pausing cancels the pending hide and keeps the overlay up, and
    // resuming or a new keypress starts the 4.5 s wait again.
    LaunchedEffect(showOverlay, playing.value) {
        if (showOverlay && playing.value) {
            delay(4_500)
            showOverlay = false
        }
    }
    // Back returns to the recordings list, not the previous screen.
    BackHandler { vm.navigate(Screen.Recordings) }

    // The preview handler sees keys before any child does. Only KeyDown is handled, so a held key
    // acts again on each auto-repeat. Returning true consumes the key.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) false
                else when (ev.key) {
                    Key.Enter, Key.DirectionCenter, Key.MediaPlayPause -> {
                        player.playWhenReady = !player.playWhenReady; showOverlay = true; true
                    }
                    // Seeking left is clamped at 0. Seeking right adds 30 s with no bound here.
                    Key.DirectionLeft -> { player.seekTo((player.currentPosition - 30_000).coerceAtLeast(0)); showOverlay = true; true }
                    Key.DirectionRight -> { player.seekTo(player.currentPosition + 30_000); showOverlay = true; true }
                    else -> false
                }
            }
            .focusRequester(focus).focusable()
    ) {
        ScreenPlayerView(player, subtitles = false)
        // The overlay is forced while paused, or while no part exists yet, so the waiting line
        // stays in view.
        if (showOverlay || !playing.value || parts == 0) Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xD9000000), Color(0xF0000000))))
                .padding(start = 40.dp, top = 80.dp, end = 40.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The red marker shows only while the recording is still active.
                if (recording?.active == true) Text("● REC", color = Palette.live, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(recording?.title ?: "", color = Palette.text, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = displayFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The channel and start time use recDate from the recordings screen.
            if (recording != null) Text(recording.channel + "  ·  " + recDate.format(Date(recording.startedAt)), color = Palette.textSoft, fontSize = 14.sp, maxLines = 1)
            Text(
                if (parts == 0) "Waiting for the recording to start…"
                else (if (playing.value) "▶" else "❚❚") + "   OK pause  ·  ◀ ▶ 30s  ·  Back to the recordings",
                color = Palette.textMuted, fontSize = 12.sp
            )
        }
    }
}
