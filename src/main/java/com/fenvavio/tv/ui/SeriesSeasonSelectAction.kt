/*
 * Sets the library's selected season to s each time it is invoked.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.Library

internal class SeriesSeasonSelectAction(
  private val lib: Library,
  private val s: Int,
) : () -> Unit {
  override fun invoke() {
    lib.selectedSeason = s
  }
}
