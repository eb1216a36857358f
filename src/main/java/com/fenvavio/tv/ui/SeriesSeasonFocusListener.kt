/*
 * Makes the library's selected season follow focus, so season s is selected when its item gains
 * focus.
 */
package com.fenvavio.tv.ui

import androidx.compose.ui.focus.FocusState
import com.fenvavio.tv.Library

internal class SeriesSeasonFocusListener(
  private val lib: Library,
  private val s: Int,
) : (FocusState) -> Unit {
  override fun invoke(it: FocusState) {
    // Losing focus leaves the current selection unchanged.
    if (it.isFocused) lib.selectedSeason = s
  }
}
