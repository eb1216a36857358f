/*
 * Draws the poster at a grid index as a tile whose open action survives recomposition.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class BrowseLayoutItemContent(
  private val items: List<PosterData>,
  private val onOpen: (String) -> Unit,
) {
  @Composable
  fun invoke(scope: LazyGridItemScope, index: Int) {
    val p = items[index]
    // The action is rebuilt only when the callback or poster changes, so the tile keeps a stable
    // callback object.
    val action = remember(onOpen, p) { OpenPosterAction(onOpen, p) }
    PosterTile(p, action)
  }
}
