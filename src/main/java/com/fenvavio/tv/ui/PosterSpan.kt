/*
 * Turns a per-poster span function into the index-based form that a lazy grid span callback takes,
 * looking the poster up by index.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class PosterSpan(
    private val span: LazyGridItemSpanScope.(
        PosterData
    ) -> GridItemSpan,
    private val items: List<PosterData>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope becomes the span function's receiver, and an index outside items throws.
        return span(scope, items[index])
    }
}
