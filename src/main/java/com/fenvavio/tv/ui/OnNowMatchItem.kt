/*
 * Renders one lazy list index as a match card, passing true to MatchCard, with the shared view
 * model, timestamp, flag and focus requester.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.WatchMatch
import kotlin.jvm.internal.Ref

/**
 * The firstUsed flag is shared by every index this instance renders, and now is the same for all
 * of them.
 */
class OnNowMatchItem(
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
        MatchCard(vm, m, now, true, homeScreenFirstMod(firstUsed, first))
    }
}
