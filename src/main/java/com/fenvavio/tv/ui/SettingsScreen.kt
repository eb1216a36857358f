package com.fenvavio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import kotlinx.coroutines.delay

@Composable
fun SettingsScreen(vm: AppViewModel) {
    val tabs = SettingsTab.entries
    // vm.settingsTab is an index into SettingsTab.entries, so a negative or too-large value falls
    // back to Subs instead of throwing.
    val tab = tabs.getOrElse(vm.settingsTab) { SettingsTab.Subs }
    val firstRequester = remember { FocusRequester() }
    val contentFocused = remember { mutableStateOf(false) }

    // Pull focus to the active tab whenever the screen is shown.
    LaunchedEffect(Unit) {
        // Waits for the tiles to be laid out so the requester is attached before asking for focus.
        delay(100)
        // requestFocus throws if no tile carries the requester yet, so a failed request is dropped
        // rather than crashing the screen.
        runCatching { firstRequester.requestFocus() }
    }

    BackHandler {
        // Back depends on whether focus is inside the content pane, tracked in contentFocused.
        onSettingsBack(vm, contentFocused, firstRequester)
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.background),
        verticalAlignment = Alignment.Top,
    ) {
        NavRail(vm, Screen.Settings)

        // Left-hand column of section tiles.
        Column(
            modifier = Modifier
                .width(250.dp)
                .fillMaxHeight()
                .padding(start = 24.dp, end = 8.dp, top = 22.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "SETTINGS",
                color = Palette.text,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = displayFamily,
                letterSpacing = 1.sp,
                modifier = Modifier.padding(start = 6.dp, bottom = 10.dp),
            )
            // Tiles follow enum declaration order, the same order the stored index refers to.
            for (entry in SettingsTab.entries) {
                val selected = entry == tab
                FocusTile(
                    onClick = { onTabClick(vm, entry) },
                    selected = selected,
                    cornerRadius = 10.dp,
                    focusedScale = 1.03f,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (selected) Modifier.focusRequester(firstRequester) else Modifier)
                        .onFocusChanged { onTabFocusChanged(vm, entry, it) },
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(entry.icon, fontSize = 16.sp, modifier = Modifier.width(28.dp))
                        Text(
                            entry.label,
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Takes the leftover height of the full-height column, pinning the hint text to the
            // bottom.
            Spacer(Modifier.weight(1f))
            Text(
                "Up and down to pick a section, then right to change its settings. " +
                    "Back returns here.",
                color = Palette.textMuted,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 6.dp, bottom = 24.dp),
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .onFocusChanged { contentFocused.value = it.hasFocus }
                .verticalScroll(rememberScrollState())
                .padding(start = 22.dp, end = 40.dp, top = 26.dp, bottom = 72.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column {
                Text(
                    tab.label.uppercase(),
                    color = Palette.accent,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = displayFamily,
                    letterSpacing = 1.sp,
                )
                Text(tab.blurb, color = Palette.textSoft, fontSize = 14.sp)
            }

            // The current error shows above whichever section is open.
            vm.error?.let {
                Text(it, color = Palette.live, fontSize = 14.sp)
            }

            // Each SettingsTab entry maps to exactly one pane, so a new entry needs a branch here.
            when (tab) {
                SettingsTab.Subs -> SubscriptionSettings(vm)
                SettingsTab.Tv -> TvSettings(vm)
                SettingsTab.Playback -> PlaybackSettings(vm)
                SettingsTab.Saving -> SavingSettings(vm)
                SettingsTab.Menu -> MenuSettings(vm)
                SettingsTab.Display -> DisplaySettings(vm)
                SettingsTab.Lock -> LockSettings(vm)
                SettingsTab.Kids -> KidsSettings(vm)
                SettingsTab.About -> AboutSettings(vm)
            }
        }
    }
}
