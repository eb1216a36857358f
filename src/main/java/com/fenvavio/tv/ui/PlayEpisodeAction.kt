/*
 * Plays one episode: the library turns the show, episode list and index into something playable,
 * and the view model plays it.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Library
import com.fenvavio.tv.data.Episode
import com.fenvavio.tv.data.SeriesItem

internal class PlayEpisodeAction(
  private val lib: Library,
  private val show: SeriesItem,
  private val episodes: List<Episode>,
  private val index: Int,
  private val vm: AppViewModel,
) : () -> Unit {
  override fun invoke() {
    // If the library returns null, nothing is played.
    lib.episodePlayable(show, episodes, index, false)?.let(vm::playVod)
  }
}
