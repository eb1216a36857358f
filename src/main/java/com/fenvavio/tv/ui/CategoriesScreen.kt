/*
 * Manage categories: every live category of the subscription in the user's order, with its channel
 * count. OK on a category hides or shows it in Live TV, the guide and search; the chips beside it
 * move it up or down and lock it behind the PIN; Reset shows them all again in the provider's
 * order. Reached from Live TV, the guide's category menu and Settings.
 */
package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

import com.fenvavio.tv.AppViewModel
import kotlinx.coroutines.delay

@Composable
fun CategoriesScreen(vm: AppViewModel) {
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { delay(120); runCatching { first.requestFocus() } }

    // Back always goes home, as on the other screens, rather than to the screen that opened this one.
    BackHandler { vm.goHome() }

    // Hidden categories stay in this list, so they can be shown again.
    val categories = vm.orderedCategories

    Column(Modifier.fillMaxSize().background(Palette.background).padding(start = 48.dp, top = 28.dp, end = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("CATEGORIES", color = Palette.text, fontSize = 28.sp,
            fontWeight = FontWeight.Bold, fontFamily = displayFamily, letterSpacing = 1.sp)
        Text("OK hides or shows a category in Live TV, the guide and search. ▲ ▼ move it, and Lock puts it " +
            "behind the PIN. ${vm.hiddenCategories.size} hidden at the moment.",
            color = Palette.textMuted, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Chip("↺  Show all, in the provider's order") {
                vm.setCategoriesHidden(vm.hiddenCategories, false)
                vm.resetCategoryOrder()
            }
        }
        if (categories.isEmpty()) {
            Text("No categories yet: they appear once your subscription has loaded.",
                color = Palette.textMuted, fontSize = 15.sp)
        }
        LazyColumn(Modifier.width(760.dp).weight(1f), contentPadding = PaddingValues(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Keyed by id, so a moved row keeps its focus as it travels up or down.
            itemsIndexed(categories, key = { _, c -> c.id }) { index, c ->
                val hidden = c.id in vm.hiddenCategories
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    FocusTile(
                        onClick = { vm.setCategoriesHidden(listOf(c.id), !hidden) },
                        modifier = Modifier.weight(1f)
                            .then(if (index == 0) Modifier.focusRequester(first) else Modifier),
                        selected = !hidden,
                        cornerRadius = 10.dp,
                        scale = 1.02f,
                    ) {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                (if (vm.categoryLockedSetting(c.id) && vm.pinSet) "🔒 " else "") + categoryLabel(c.name),
                                modifier = Modifier.weight(1f),
                                fontSize = 15.sp,
                                fontWeight = if (hidden) FontWeight.Normal else FontWeight.SemiBold,
                                color = LocalContentColor.current.copy(alpha = if (hidden) 0.5f else 1f),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            Text("${vm.categoryChannelCount(c.id)} channels", fontSize = 12.sp,
                                color = LocalContentColor.current.copy(alpha = 0.6f))
                            Text(if (hidden) "Hidden" else "Shown", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Chip("▲") { vm.moveCategory(c.id, -1) }
                    Chip("▼") { vm.moveCategory(c.id, 1) }
                    // A closed lock asks for the PIN first; without a PIN the view model says to set one.
                    Chip(if (c.id in vm.lockedCategories) "Unlock" else "Lock") {
                        vm.askPin("Enter your PIN to change the lock") { vm.toggleCategoryLock(c.id) }
                    }
                }
            }
        }
    }
}
