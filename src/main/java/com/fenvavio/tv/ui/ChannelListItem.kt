/*
 * Renders one row of the channel list as a clickable tile showing the channel's logo, name, the
 * title of the programme airing at `now` and a bar for its progress. The row reads the playing
 * index and programme data from the view model, asks it to load guide data for its channel, and
 * reports a click back through onPick with its index. Only the playing row is highlighted as
 * selected and attached to the shared focus requester.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.nowAndNext

// One entry of the channel list: logo, name, current programme title and its progress.
@Composable
internal fun ChannelListItem(channels: List<Channel>, idx: Int, vm: AppViewModel,
    now: Long, requester: FocusRequester, onPick: (Int) -> Unit) {
  val c = channels[idx]
  val isPlaying = idx == vm.playingIndex
  // Keyed on streamId, so the load runs when the row enters composition or its stream id changes,
  // not on every recomposition.
  LaunchedEffect(c.streamId) { vm.loadEpg(c) }
  // Only the current programme is used; when nothing airs at `now`, cur is null, leaving an empty
  // subtitle and no progress bar.
  val (cur, _) = vm.programmesFor(c).nowAndNext(now)
  // Attaching the requester only to the playing row means a focus request through it can land on
  // that row alone.
  FocusTile(
    onClick = { onPick(idx) },
    selected = isPlaying,
    cornerRadius = 10.dp,
    scale = 1.02f,
    modifier = Modifier
      .fillMaxWidth()
      .then(if (isPlaying) Modifier.focusRequester(requester) else Modifier),
  ) {
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 7.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      ChannelLogo(c, size = 34)
      // weight(1f) gives the text column the width left after the logo and spacing, so long names
      // and titles are cut with an ellipsis.
      Column(Modifier.weight(1f)) {
        Text(c.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(cur?.title ?: "", fontSize = 12.sp, color = LocalContentColor.current.copy(alpha = 0.7f),
          maxLines = 1, overflow = TextOverflow.Ellipsis)
        cur?.let {
          ProgressBar(it.progress(now), modifier = Modifier.fillMaxWidth().padding(top = 4.dp), height = 3.dp)
        }
      }
    }
  }
}
