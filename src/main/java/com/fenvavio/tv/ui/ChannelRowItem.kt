/*
 * Draws one channel card in a lazy list. The item lambda takes an index into items and finds the
 * programme airing at the fixed timestamp now. It then draws a focus tile with the logo, the
 * label, that programme's title and a progress bar. Click and long-click go to ChannelClickAction
 * and ChannelFavouriteAction, and every item passes the same firstUsed ref and first
 * FocusRequester to homeScreenFirstMod.
 */
package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel
import kotlin.jvm.internal.Ref

internal class ChannelRowItem(
    private val items: List<Channel>,
    private val vm: AppViewModel,
    private val now: Long,
    private val firstUsed: Ref.BooleanRef,
    private val first: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // Takes the first programme whose isOn(now) holds; if none matches, the title line is
        // blank and no progress bar is drawn.
        val prog = vm.programmesFor(c).firstOrNull { it.isOn(now) }
        // Keyed on vm and the channel, so the action object survives recomposition and is rebuilt
        // only when either of them changes.
        val onClick = remember(vm, c) { ChannelClickAction(vm, c) }
        val onLongClick = remember(vm, c) { ChannelFavouriteAction(vm, c) }
        FocusTile(
            onClick = onClick,
            modifier = homeScreenFirstMod(firstUsed, first).width(220.dp),
            onLongClick = onLongClick,
            cornerRadius = 12.dp,
            scale = 1.05f,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChannelLogo(c, 40)
                Column(Modifier.weight(1f)) {
                    Text(
                        vm.channelLabel(c), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        prog?.title.orEmpty(), fontSize = 11.sp,
                        color = LocalContentColor.current.copy(alpha = 0.7f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    prog?.let { p ->
                        val total = (p.end - p.start).coerceAtLeast(1L)
                        ProgressBar(
                            ((now - p.start).toFloat() / total).coerceIn(0f, 1f),
                            Modifier.fillMaxWidth().padding(top = 4.dp), height = 3.dp,
                        )
                    }
                }
            }
        }
    }
}
