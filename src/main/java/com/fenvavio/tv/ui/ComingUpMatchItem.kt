/*
 * Turns a lazy list index into a match card: the item at that index is cast to WatchMatch and
 * drawn by MatchCard with the view model, one fixed timestamp and false.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.WatchMatch
import kotlin.jvm.internal.Ref

/**
 * Each index gets the same firstUsed flag and FocusRequester, so all items built by one instance
 * share that one mutable flag.
 */
class ComingUpMatchItem(
    private val items: List<Any>,
    private val vm: AppViewModel,
    private val now: Long,
    private val firstUsed: Ref.BooleanRef,
    private val first: FocusRequester
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if the element is not a WatchMatch or if i is outside items.
        val m = items[i] as WatchMatch
        // Differs from OnNowMatchItem only in passing false to MatchCard.
        MatchCard(vm, m, now, false, homeScreenFirstMod(firstUsed, first))
    }
}
