/*
 * Renders the downloads list on a TV screen and lets the remote control each entry. It reads the
 * shared DownloadManager items and status, and reads AppViewModel flags to switch between an
 * online layout and an offline one. The online layout has a nav rail and location hints. The
 * offline layout shows only finished downloads and a reconnect tile. The OK button plays a
 * finished entry or pauses and resumes an unfinished one. A long press sets a single shared
 * confirm id, and a second long press on the same entry deletes it. One FocusRequester is attached
 * to one element, chosen by the offline state and item statuses, and receives focus shortly after
 * the screen is first composed.
 */
package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.download.DownloadItem
import com.fenvavio.tv.download.DownloadManager
import kotlinx.coroutines.delay

@Composable
fun DownloadsScreen(vm: AppViewModel) {
    val requester = remember { FocusRequester() }
    // OK plays a finished download or toggles pause/resume; hold OK deletes
    // (two-step confirm).
    var confirm by remember { mutableStateOf<String?>(null) }
    // The short delay lets the list lay out first. runCatching absorbs the failure requestFocus
    // raises when no node carries the requester, for example online with an empty list, where
    // focusIndex 0 matches no row.
    LaunchedEffect(Unit) { delay(120); runCatching { requester.requestFocus() } }
    // Back is intercepted only online. Offline, no handler is registered here, so back falls
    // through to whatever handler sits below.
    if (!vm.offline) BackHandler { vm.goHome() }
    // items of one parent are kept together, ordered by the parent's most recent addition
    val items = DownloadManager.items.sortedWith(
        compareBy<DownloadItem> { d ->
            DownloadManager.items.filter { it.parentId == d.parentId && d.parentId != null }
                .maxOfOrNull { it.added } ?: d.added
        }.thenBy { it.parentId ?: it.id }.thenBy { it.season }.thenBy { it.episode }
    )
    // Rows are sorted ascending by group key. An episode's key is the newest added among items
    // sharing its non-null parentId, and a parentless item's key is its own added. Example:
    // episodes of one parent added at 100 and 300, and a film added at 200, give keys 300, 300 and
    // 200. The film is listed first, then both episodes together, ordered by season and episode.
    Row(
        Modifier.fillMaxSize().background(Palette.background),
        verticalAlignment = Alignment.Top,
    ) {
        // The rail is hidden offline, so navigation is limited to this screen.
        if (!vm.offline) NavRail(vm, Screen.Downloads)
        Column(
            Modifier.fillMaxSize().padding(start = 28.dp, top = 24.dp, end = 32.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                if (vm.offline) ShedMark(34.dp)
                Text("DOWNLOADS", color = Palette.text, fontSize = 26.sp,
                    fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
            }
            Text(
                if (vm.offline) "You're offline, so only downloads are available."
                else vm.downloadLocationLabel() +
                    (if (vm.downloadWifiOnly) "  ·  Wi-Fi only" else "") +
                    "  ·  OK to play or pause  ·  hold OK to delete",
                color = if (vm.offline) Palette.accent else Palette.textMuted, fontSize = 13.sp,
            )
            // A non-null waiting message from DownloadManager is shown in the live colour, and
            // nothing is shown when it is null.
            DownloadManager.waiting?.let {
                Text(it, color = Palette.live, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.padding(top = 8.dp))
            // The reconnect tile takes the focus requester only when no item is "done", because
            // otherwise the first done row holds it.
            if (vm.offline) {
                FocusTile(
                    onClick = { vm.goOnline() },
                    modifier = Modifier.padding(bottom = 8.dp)
                        .then(if (items.none { it.status == "done" }) Modifier.focusRequester(requester) else Modifier),
                    cornerRadius = 10.dp, scale = 1.04f,
                ) { Text("↻  Try to reconnect", Modifier
                    .background(Palette.cardRaised)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                    fontWeight = FontWeight.SemiBold, fontSize = 14.sp) }
            }
            if (items.isEmpty()) {
                Text("Nothing downloaded yet. Open a film or series and choose Download.",
                    color = Palette.textMuted, fontSize = 15.sp,
                    modifier = Modifier.padding(top = 24.dp))
            }
            // indexOfFirst returns -1 when nothing is done, so offline no row matches and the
            // reconnect tile keeps focus. Online the first row is always the target.
            val focusIndex = if (vm.offline) items.indexOfFirst { it.status == "done" } else 0
            LazyColumn(
                contentPadding = PaddingValues(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Rows are keyed by id so their state follows the item when the sort order
                // changes. Skipped offline rows still occupy an index and emit no content.
                itemsIndexed(items, key = { _, it -> it.id }) { index, item ->
                    // offline: only finished downloads are listed
                    if (vm.offline && item.status != "done") return@itemsIndexed
                    // A normal click clears any pending delete. The "paused" and "failed" statuses
                    // resume, and every other unfinished status pauses. Because confirm holds one
                    // id, a long press on a different row moves the pending confirmation there
                    // instead of deleting.
                    FocusTile(
                        onClick = {
                            confirm = null
                            when (item.status) {
                                "done" -> vm.playDownload(item)
                                "paused", "failed" -> DownloadManager.resume(item.id)
                                else -> DownloadManager.pause(item.id)
                            }
                        },
                        onLongClick = {
                            if (confirm == item.id) { DownloadManager.delete(item.id); confirm = null }
                            else confirm = item.id // first hold asks; second hold deletes
                        },
                        modifier = Modifier.fillMaxWidth()
                            .then(if (index == focusIndex) Modifier.focusRequester(requester) else Modifier),
                        cornerRadius = 12.dp, scale = 1.02f,
                    ) {
                        Row(
                            Modifier.fillMaxWidth().background(Palette.card.copy(alpha = 0.5f))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            // At 54dp wide with a 2:3 ratio, the poster box is 81dp tall. It keeps
                            // its placeholder background when image is null.
                            Box(
                                Modifier.width(54.dp).aspectRatio(2f / 3f)
                                    .clip(RoundedCornerShape(6.dp)).background(Palette.cardRaised),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                item.image?.let {
                                    AsyncImage(model = it, contentDescription = null,
                                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                }
                            }
                            Column(Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                                if (item.subtitle.isNotBlank())
                                    Text(item.subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                        color = LocalContentColor.current.copy(alpha = 0.75f), fontSize = 12.sp)
                                // A totalBytes of zero or less is treated as unknown, so only the
                                // downloaded amount is shown, for example "1.2 GB" instead of "1.2
                                // GB of 4.0 GB".
                                val sizeLine = if (item.totalBytes > 0)
                                    DownloadManager.gb(item.doneBytes) + " of " + DownloadManager.gb(item.totalBytes)
                                else DownloadManager.gb(item.doneBytes)
                                Text(
                                    when {
                                        // A pending delete confirmation overrides every other
                                        // status text for this row.
                                        confirm == item.id -> "Hold OK again to delete"
                                        // Done rows show the larger of total and downloaded bytes.
                                        // The watched percentage appears only past 30_000 position
                                        // units with a positive duration, using integer division:
                                        // position 45_000 of duration 90_000 gives 50%.
                                        item.status == "done" -> DownloadManager.gb(item.totalBytes.coerceAtLeast(item.doneBytes)) +
                                            if (item.duration > 0 && item.position > 30_000)
                                                "  ·  watched ${(item.position * 100 / item.duration)}%" else ""
                                        // Any non-blank message, such as an error, is appended
                                        // after the size line.
                                        item.message.isNotBlank() -> sizeLine + "  ·  " + item.message
                                        else -> sizeLine
                                    },
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    color = if (confirm == item.id || item.status == "failed") Palette.live
                                        else LocalContentColor.current.copy(alpha = 0.7f),
                                    fontSize = 12.sp,
                                )
                                // The bar is drawn only for unfinished items, so done rows lose
                                // it.
                                if (item.status != "done") {
                                    ProgressBar(
                                        item.progress,
                                        Modifier.fillMaxWidth().padding(top = 4.dp),
                                        height = 4.dp, trackColor = Color(0x33FFFFFF),
                                    )
                                }
                            }
                            // The "downloading" status shows progress truncated to a whole
                            // percent, so 0.456 becomes 45%. Any status not listed, including
                            // "failed", falls through to the retry label.
                            val (label, color) = when (item.status) {
                                "done" -> "✓ Ready" to Palette.accent
                                "downloading" -> "${(item.progress * 100).toInt()}%" to Palette.accent
                                "paused" -> "Paused" to Palette.textSoft
                                "queued" -> "Queued" to Palette.textSoft
                                else -> "Failed · OK to retry" to Palette.live
                            }
                            Text(label, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
