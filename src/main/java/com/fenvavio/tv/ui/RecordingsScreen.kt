/*
 * Lists recordings from RecorderManager in a lazy column beside the nav rail. It also defines the
 * start-time format and the summary line shared with other screens. Each row is drawn by
 * RecordingItemContent, which is handed the snapshot list, one focus requester, a nullable string
 * state named confirm (starting as null), the view model and the current time from rememberNow.
 */
package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.record.RecorderManager
import com.fenvavio.tv.record.RecordingInfo
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Locale

/** Day and time a recording started, e.g. "Sat 14 Jun, 20:45". */
internal val recDate = SimpleDateFormat("EEE d MMM, HH:mm", Locale.UK)

/**
 * How much a recording holds: its length (so far, for one still running), its size, and any time
 * lost to gaps or sources switched, e.g. "52 min · 1.4 GB · 3 min missing".
 */
internal fun recordingSummary(recording: RecordingInfo, now: Long): String {
    // A running recording is measured to now. A finished one is measured to finishedAt when that
    // is positive, otherwise to endAt. Example: started 20:00, finishedAt 0 and endAt 21:00 gives
    // 60 min.
    val end = if (recording.active) now else recording.finishedAt.takeIf { it > 0 } ?: recording.endAt
    // Integer division floors the result, so 59 s reads "0 min". A negative span is clamped to 0.
    val minutes = ((end - recording.startedAt) / 60_000).coerceAtLeast(0)
    val gb = recording.bytes / (1024.0 * 1024 * 1024)
    // At 1 GiB and over, one decimal is shown, with the separator following the default locale:
    // 1.5 × 1024³ bytes reads "1.5 GB". Below that, whole MiB are shown: 800 MiB reads "800 MB".
    val size = if (gb >= 1) "%.1f GB".format(gb) else "${recording.bytes / (1024 * 1024)} MB"
    return buildList {
        add("$minutes min")
        add(size)
        // Missing time is floored to whole minutes, so gaps under a minute read "0 min missing".
        // It appears only when some gap exists.
        if (recording.gaps.isNotEmpty()) add("${recording.gapMs / 60_000} min missing")
        // The source count appears only when more than one source was used.
        if (recording.sourcesUsed.size > 1) add("${recording.sourcesUsed.size} sources")
    }.joinToString("  ·  ")
}

/** The recordings, newest first: OK plays one, hold OK stops a running one or deletes (asked twice). */
@Composable
fun RecordingsScreen(vm: AppViewModel) {
    // This one requester is passed to every row.
    val requester = remember { FocusRequester() }
    val confirm = remember { mutableStateOf<String?>(null) }
    val now = rememberNow()
    // The short delay lets the first frame lay out before focus is asked for. runCatching absorbs
    // the throw if nothing has attached the requester.
    LaunchedEffect(Unit) { delay(120); runCatching { requester.requestFocus() } }
    BackHandler { vm.goHome() }
    // The list is copied once per composition, so the item count and the keys below read the same
    // contents.
    val items = RecorderManager.recordings.toList()
    Row(
        Modifier.fillMaxSize().background(Palette.background),
        verticalAlignment = Alignment.Top,
    ) {
        NavRail(vm, Screen.Recordings)
        Column(
            Modifier.fillMaxSize().padding(start = 28.dp, top = 24.dp, end = 32.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("RECORDINGS", color = Palette.text, fontSize = 26.sp,
                fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
            Text(vm.recordingStorageLine() + "  ·  OK to play  ·  hold OK to stop or delete",
                color = Palette.textMuted, fontSize = 13.sp)
            Spacer(Modifier.padding(top = 8.dp))
            if (items.isEmpty()) {
                Text("No recordings yet. In the player or the guide, choose Record from the options.",
                    color = Palette.textMuted, fontSize = 15.sp,
                    modifier = Modifier.padding(top = 24.dp))
            }
            LazyColumn(
                contentPadding = PaddingValues(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Called from a lambda: a class of a composable function type is no compiled item body.
                val row = RecordingItemContent(items, requester, vm, confirm, now)
                // Rows are keyed by recording id, so a row keeps its state when the order changes.
                // Compose throws on duplicate keys.
                items(items.size, key = { items[it].id }) { row(this, it) }
            }
        }
    }
}
