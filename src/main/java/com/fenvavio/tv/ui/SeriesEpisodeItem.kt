/*
 * Draws one episode row of a lazy list: it takes the episode at the row's index, looks up its
 * watch progress and wraps an EpisodeTile in a 720dp FocusTile. Clicking plays and long-pressing
 * downloads, and both actions are built from the show, the episodes list and the row index rather
 * than the episode object. Only the first row can take the shared first-focus requester, and only
 * when there is no last-watched entry.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Library
import com.fenvavio.tv.data.Episode
import com.fenvavio.tv.data.SeriesItem
import com.fenvavio.tv.data.WatchEntry

class SeriesEpisodeItem(
    private val items: List<Episode>,
    private val watched: Map<Any?, WatchEntry>,
    private val lib: Library,
    private val show: SeriesItem,
    private val lastWatched: WatchEntry?,
    private val firstFocus: FocusRequester,
    private val episodes: List<Episode>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val episode = items[index]
        // Progress is null when no entry matches the history id built from the show's subId and
        // this episode's id.
        val progress = watched[lib.historyId(show.subId, episode.id)]
        FocusTile(
            onClick = PlayEpisodeAction(lib, show, episodes, index, vm),
            modifier = Modifier
                .width(720.dp)
                .then(
                    // The first episode takes initial focus when nothing was watched yet.
                    if (index == 0 && lastWatched == null) {
                        Modifier.focusRequester(
                            firstFocus,
                        )
                    } else {
                        Modifier
                    },
                ),
            cornerRadius = 12.dp,
            onLongClick = DownloadEpisodesAction(vm, show, episodes, index),
            scale = 1.02f,
        ) {
            EpisodeTile(
                episode,
                progress,
                lib,
                show,
            )
        }
    }
}
