package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.WatchEntry

import kotlin.jvm.internal.Ref

// itemContent of `items(list)` in KidsHome: one focus tile per watch entry.
class KidsHomeItemLambda(
    private val items: List<WatchEntry>,
    private val vm: AppViewModel,
    private val used: Ref.BooleanRef,
    private val first: FocusRequester,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // A zero in these bits means the caller gave no change info for scope, so compare it here
        // and record it as changed (0x4) or unchanged (0x2).
        if (changed and 0x6 == 0) dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        // Same for index: 0x20 marks it changed, 0x10 unchanged.
        if (changed and 0x30 == 0) dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        // Skip only when scope and index are both recorded unchanged, no forced recompose bit
        // (0x1) is set, and the composer allows skipping.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val entry = items.get(index)
            composer.startReplaceGroup(991843671)
            val width = kidsHomeFirstMod(used, first).width(280.dp)
            composer.startReplaceGroup(-1076383760)
            // Keyed on the vm instance and the entry, so the tap lambda is rebuilt only when one
            // of them changes and FocusTile otherwise gets the same callback.
            val tap = composer.cache(composer.changedInstance(vm) or composer.changed(entry)) {
                { vm.tapWatchEntry(entry) }
            }
            composer.endReplaceGroup()
            FocusTile(
                tap, width, null, false, 18.dp, 1.06f,
                rememberComposableLambda(1955723397, true, fun(boxScope: BoxScope, composer: Composer, changed: Int) {
                    if (changed and 0x11 == 0x10 && composer.skipping) {
                        composer.skipToGroupEnd()
                    } else {
                        // When resolveImage returns null, the card falls back to the entry's
                        // poster URL.
                        WatchCard(entry, resolveImage(entry, ImageSize.MD) ?: entry.posterUrl, hasRedFlag = false)
                    }
                }, composer, 54), composer, 1794048, 12)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
