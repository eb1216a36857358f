/*
 * Draws one season chip from the season numbers list, marks it selected when its number matches
 * the library's selected season, and passes clicks and focus changes to actions bound to that
 * number.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import com.fenvavio.tv.Library

class SeriesSeasonItem(
    private val items: List<Int>,
    private val lib: Library,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val number = items[index]
        // With selectedSeason 2, only chips numbered 2 are drawn selected, so a repeated number
        // would mark several chips.
        val active = number == lib.selectedSeason
        FocusTile(
            onClick = SeriesSeasonSelectAction(lib, number),
            modifier = Modifier.onFocusChanged(
                SeriesSeasonFocusListener(lib, number),
            ),
            cornerRadius = 8.dp,
            selected = active,
        ) {
            SeasonLabel(number).invoke(this)
        }
    }
}
