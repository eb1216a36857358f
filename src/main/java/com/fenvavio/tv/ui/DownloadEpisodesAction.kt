/*
 * Starts a download of one episode through the view model, picked by its index in the given
 * episode list.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Episode
import com.fenvavio.tv.data.SeriesItem

internal class DownloadEpisodesAction(
  private val vm: AppViewModel,
  private val show: SeriesItem,
  private val episodes: List<Episode>,
  private val index: Int,
) : () -> Unit {
  override fun invoke() {
    vm.downloadEpisodes(show, episodes, listOf(index))
  }
}
