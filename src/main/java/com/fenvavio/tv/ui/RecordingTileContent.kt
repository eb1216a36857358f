/*
 * Draws one row of the recordings list. A left column holds the title, the channel and start date,
 * a summary line and an optional prompt or note; a status label sits on the right. The content
 * depends only on the RecordingInfo, the now timestamp and the confirm state. Because that state's
 * value is read during composition, the row recomposes when it changes.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import com.fenvavio.tv.record.RecordingInfo
import java.util.Date

/**
 * confirmState holds the id of the one recording waiting for a second OK press; null means no
 * delete is pending.
 */
internal class RecordingTileContent(
    private val recording: RecordingInfo,
    private val now: Long,
    private val confirmState: MutableState<String?>,
) {

    /**
     * Each call reads confirmState.value, so a change to the pending id redraws the prompt line.
     */
    @Composable
    operator fun invoke(focusTile: BoxScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Palette.card.copy(alpha = 0.5f))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),   // takes available width pushing label right
            ) {
                Text(
                    recording.title,
                    fontSize      = 16.sp,
                    fontWeight    = FontWeight.SemiBold,
                    maxLines      = 1,
                    overflow      = TextOverflow.Ellipsis,
                )
                // Date reads startedAt as epoch milliseconds, and the date text follows the
                // channel after a dot separator.
                Text(
                    text     = recording.channel + "  ·  " + recDate.format(Date(recording.startedAt)),
                    color    = LocalContentColor.current.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    maxLines = 1,
                )
                // recordingSummary receives the now given to this tile rather than a fresh time.
                Text(
                    text     = recordingSummary(recording, now),
                    color    = LocalContentColor.current.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The delete prompt shows only on the tile whose id matches confirmState, and
                // there it replaces the note line.
                if (confirmState.value == recording.id) {
                    Text(
                        "Hold OK again to delete",
                        color      = Palette.live,
                        fontSize   = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else if (recording.active || recording.status == "failed") {
                    val note = recording.notes.lastOrNull()
                    if (note != null) Text(
                        note,
                        color    = LocalContentColor.current.copy(alpha = 0.6f),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Any status other than the three named ones, including unknown strings, shows as
            // Failed. For example, status complete with one gap gives Complete · gaps in the
            // accent colour, and status recording shows the formatted endAt.
            val (statusLabel, statusColor) = when (recording.status) {
                "recording" -> "● REC until ${formatTime(recording.endAt)}" to Palette.live
                "complete"  -> (if (recording.gaps.isEmpty()) "Complete" else "Complete · gaps") to Palette.accent
                "stopped"   -> "Stopped early" to Palette.textSoft
                else        -> "Failed" to Palette.live
            }
            Text(
                statusLabel,
                color      = statusColor,
                fontSize   = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
