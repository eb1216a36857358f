/*
 * Draws the text of a programme tile: a small header, the programme title on up to two lines, and
 * the channel name. When on is true, the header marks the programme as live, shows its end time
 * and uses the live colour; otherwise it shows the start day, dimmed.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry

import java.util.Date

@Composable
internal fun EpgTileContent(p: EpgEntry, on: Boolean, ch: Channel) {
    Column(Modifier.width(270.dp).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // p.start is passed to Date, so it is read as epoch milliseconds, and the day text is
        // uppercased whatever searchDay returns.
        Text(if (on) "ON NOW  ·  until ${formatTime(p.end)}"
             else searchDay.format(Date(p.start)).uppercase(),
            fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
            color = if (on) Palette.live else LocalContentColor.current.copy(alpha = .7f))
        Text(p.title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(ch.name, fontSize = 12.sp, color = LocalContentColor.current.copy(alpha = .7f),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
