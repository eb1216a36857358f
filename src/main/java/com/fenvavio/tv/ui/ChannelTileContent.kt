/*
 * Draws the inside of a channel tile: a 40-size logo, the channel name, a dimmed second line, and
 * a star when the channel is a favourite. The view model supplies the subscription name and
 * favourite state, and the caller passes in the current programme.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry

@Composable
internal fun BoxScope.ChannelTileContent(ch: Channel, vm: AppViewModel, current: EpgEntry?) {
    Row(
        modifier = Modifier.width(250.dp).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChannelLogo(ch, 40)
        // weight(1f) gives the text column whatever width the logo and star leave, so long text is
        // cut with an ellipsis instead of pushing the star out of the 250dp row.
        Column(Modifier.weight(1f)) {
            Text(ch.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With no subId the prefix is empty; with a subscription named "Home" it becomes "Home
            // · ".
            val prefix = ch.subId?.let { "${vm.subscriptionName(it)} · " } ?: ""
            // With no current programme this falls back to the channel number, e.g. "Channel 7",
            // or "Home · Channel 7" when prefixed.
            Text(prefix + (current?.title ?: "Channel ${ch.num}"),
                fontSize = 12.sp, color = LocalContentColor.current.copy(alpha = .7f),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (vm.isFavourite(ch)) Text("★", fontSize = 14.sp, color = Palette.accent)
    }
}
