/*
 * Draws a search poster for one VOD item of a lazy list; a click opens it through OpenMovie.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Library
import com.fenvavio.tv.data.VodItem

internal class VodItemContent(
    private val items: List<VodItem>,
    private val lib: Library,
    private val vm: AppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(ls: LazyItemScope, i: Int) {
        val item = items[i]
        // A null subId leaves the subtitle null without calling subscriptionName, and the click
        // lambda is rebuilt only when lib, item or vm changes.
        SearchPoster(
            title = item.name,
            image = item.poster,
            subtitle = item.subId?.let(vm::subscriptionName),
            onClick = remember(lib, item, vm) { { OpenMovie(lib, item, vm) } },
        )
    }
}
