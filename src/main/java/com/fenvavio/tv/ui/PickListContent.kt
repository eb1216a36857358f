package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.fenvavio.tv.data.Category

internal class PickListContent(
    private val cats: List<Category>,
    private val picked: Set<String>,
    private val firstMod: Modifier,
    private val onToggle: (String) -> Unit,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(292000986, changed, -1, "com.fenvavio.tv.ui.PickList.<anonymous> (KidsScreens.kt:77)")
            }
            val fm = firstMod
            // picked categories first
            for ((index, c) in cats.sortedByDescending({ picked.contains(it.id) }).withIndex()) {
                val on = picked.contains(c.id)
                // Only the first tile after sorting gets firstMod, so it lands on a picked
                // category whenever any are picked.
                val mod = if (index == 0) fm else Modifier
                composer.startReplaceGroup(676241607)
                // Keyed on onToggle and c, so the toggle lambda for a tile is rebuilt only when
                // the callback or that category changes.
                val toggle = composer.cache(composer.changed(onToggle) or composer.changed(c)) {
                    { onToggle(c.id) }
                }
                composer.endReplaceGroup()
                FocusTile(
                    toggle,
                    mod, null, on, 10.dp, 1.05f,
                    rememberComposableLambda(-320256925, true, fun(boxScope: BoxScope, composer: Composer, changed: Int) {
                        if (changed and 0x11 == 0x10 && composer.skipping) {
                            composer.skipToGroupEnd()
                        } else {
                            if (isTraceInProgress()) {
                                traceEventStart(-320256925, changed, -1, "com.fenvavio.tv.ui.PickList.<anonymous>.<anonymous>.<anonymous> (KidsScreens.kt:80)")
                            }
                            // Picked tiles are marked both by this check prefix and by bold
                            // weight.
                            val check = if (on) "✓  " else ""
                            val label = check + c.name.categoryLabel()
                            val f: FontWeight = if (on) FontWeight.Bold else FontWeight.Normal
                            Text(label, modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp), fontSize = 13.sp, fontWeight = f, maxLines = 1)
                            // This return only leaves the tile's content lambda. traceEventEnd
                            // runs only while a trace is active.
                            if (!isTraceInProgress()) return
                            traceEventEnd()
                        }
                    }, composer, 54), composer, 1794048, 4)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
