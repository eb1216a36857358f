/*
 * Draws the series at the given list index as a search poster, labelled with its subscription name
 * when subId is set, and hands it an action that opens that series.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Library
import com.fenvavio.tv.data.SeriesItem

internal class SearchPosterItem(private val items: List<SeriesItem>, private val lib: Library, private val vm: AppViewModel) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val it = items[index]
        SearchPoster(it.name, it.cover, it.subId?.let { vm.subscriptionName(it) }) {
            OpenSeriesAction(lib, it, vm)()
        }
    }
}
