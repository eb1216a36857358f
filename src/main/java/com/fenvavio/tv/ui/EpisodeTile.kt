/*
 * Renders one episode row for a TV list, with a thumbnail box on the left and a text column on the
 * right holding the title, a metadata line and the plot. The thumbnail stacks a fallback episode
 * number, an optional remote image and, when a watch entry exists, a progress bar. The metadata
 * line joins the duration, the resume position from the watch entry and the download state that
 * DownloadManager holds under the library's history id.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

import coil3.compose.AsyncImage

import com.fenvavio.tv.Library
import com.fenvavio.tv.data.Episode
import com.fenvavio.tv.data.SeriesItem
import com.fenvavio.tv.data.WatchEntry
import com.fenvavio.tv.download.DownloadManager

/**
 * entry is null when the episode has no watch record, and then both the progress bar and the
 * resume text are left out.
 */
@Composable
internal fun EpisodeTile(episode: Episode, entry: WatchEntry?, library: Library, item: SeriesItem) {
    Row(Modifier.fillMaxWidth().padding(10.dp), Arrangement.spacedBy(14.dp), Alignment.CenterVertically) {
        // Children draw in order, so a loaded image covers the "E" label and the progress bar sits
        // above both. At 128dp wide, the ratio gives a height of about 72dp.
        Box(Modifier.width(128.dp).aspectRatio(1.7777778f).clip(RoundedCornerShape(8.dp)).background(Palette.cardRaised), content = {
            Text(text = "E${episode.num}", color = Palette.textMuted, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
            if (episode.image != null) {
                AsyncImage(model = episode.image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            if (entry != null) {
                ProgressBar(entry.progress, Modifier.align(Alignment.BottomCenter).fillMaxWidth(), 4.dp, Color(1711276032))
            }
        })
        // weight(1f) gives the text column all the width left after the thumbnail and spacing.
        Column(Modifier.weight(1f), Arrangement.spacedBy(3.dp)) {
            // A blank title falls back to "Episode N", so episode 3 shows "3. Episode 3".
            Text("${episode.num}. ${episode.title.ifBlank { "Episode ${episode.num}" }}", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The download is looked up by the history id built from the series subId and episode
            // id. No record means no download text.
            val completedItem = DownloadManager.find(library.historyId(item.subId, episode.id))
            val downloadInfo = if (completedItem != null) {
                val isDone = completedItem.status == "done"
                if (isDone) {
                    "\u2713 Downloaded"
                } else {
                    // Any status other than "done" or "failed" shows as progress. toInt truncates,
                    // so a progress of 0.456 reads 45%.
                    val isFailed = completedItem.status == "failed"
                    if (isFailed) {
                        "\u26a0 Download failed"
                    } else {
                        "\u2b07 " + (completedItem.progress * 100).toInt() + "%"
                    }
                }
            } else {
                null
            }
            // Duration, resume position and download state on one line, skipping missing parts
            val meta = listOfNotNull(episode.duration.takeUnless { it.isBlank() }, entry?.let {
                "Resume at " + fmtClock(it.position) }, downloadInfo).joinToString("  \u00b7  ")
            // The joined string is empty only when all three parts are missing, so no empty line
            // is drawn.
            if (!meta.isBlank()) {
                Text(meta, color = LocalContentColor.current.copy(alpha = 0.7f), fontSize = 12.sp)
            }
            if (!episode.plot.isBlank()) {
                Text(episode.plot, color = LocalContentColor.current.copy(alpha = 0.8f), fontSize = 12.sp, lineHeight = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            }
        }
    }
}
