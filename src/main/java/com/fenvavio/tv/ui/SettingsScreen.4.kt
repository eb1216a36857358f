package com.fenvavio.tv.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenvavio.tv.AppViewModel

// --- Parental lock settings ---

@Composable
private fun LockSettings(vm: AppViewModel) {
    Setting(
        "PIN",
        if (vm.pinSet) "A PIN is set. Locked categories are hidden from Live TV, the guide, search and Home until someone enters it; once entered they stay open until ShedTV is closed or you lock them again."
        else "Set a 4-digit PIN, then choose which categories need it. Locked categories are hidden from every list until the PIN is entered.",
        "No effect on speed. If you forget the PIN, clearing ShedTV's data (in your device's app settings) removes it, along with your other settings.",
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Set and Change both open PinFlow.CHOOSE. Only pinSet decides which label shows, and
            // Remove is offered only when a PIN exists.
            if (!vm.pinSet) Opt("Set PIN", false) { pinFlow = PinFlow.CHOOSE }
            if (vm.pinSet) Opt("Change PIN", false) { pinFlow = PinFlow.CHOOSE }
            if (vm.pinSet) Opt("Remove PIN", false, danger = true) { pinFlow = PinFlow.REMOVE }
        }
    }

    // The adult lock and per-category locks are shown only while a PIN is set, because without one
    // nothing could open them again.
    if (vm.pinSet) {
        Setting(
            "Lock adult categories automatically",
            "Locks any category whose name suggests adult content (for example Adult, XXX or 18+), including new ones your provider adds later.",
        ) {
            OnOff(vm.lockAdult) { vm.turnLockAdult(it) }
        }

        Setting(
            "Locked categories",
            "OK locks or unlocks a category. You'll be asked for the PIN first if the lock is closed.",
        ) {
            val cats = vm.allCategories
            // The fixed height keeps the list bounded. A LazyColumn given an infinite height
            // constraint fails at runtime.
            LazyColumn(Modifier.height(320.dp).width(520.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(cats.size) { i ->
                    val (cat, _) = cats[i]
                    // The lock state is read again for every row, so each label follows the view
                    // model rather than a cached copy.
                    val locked = vm.isCategoryLocked(cat.key)
                    // Clicking calls toggleLock with a callback. When the callback runs,
                    // pendingLockKey gets vm.categoryKey(cat.key) rather than the raw cat.key.
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { vm.toggleLock(cat.key) { pendingLockKey = vm.categoryKey(cat.key) } }
                            .padding(vertical = 6.dp, horizontal = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the name all leftover width, so a long name is cut with
                        // an ellipsis instead of pushing the status label off the row.
                        Text(cat.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        Text(if (locked) "Locked" else "Unlocked", style = MaterialTheme.typography.labelLarge, color = if (locked) AmberBright else TextMuted)
                    }
                }
            }
        }
    }
}

// --- Display settings ---

@Composable
private fun DisplaySettings(vm: AppViewModel) {
    Setting(
        "Text size",
        "Makes all the writing in ShedTV bigger, for easier reading from the sofa.",
        "No effect on speed. At the larger sizes some long names are shortened with \"…\" to fit.",
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // There is one option per TextSize value, in declaration order, and it is marked only
            // when it equals vm.textSize.
            TextSize.values().forEach { size ->
                Opt(size.label, selected = vm.textSize == size) { vm.setTextSize(size) }
            }
        }
    }

    Setting(
        "High contrast",
        "Pure black backgrounds, brighter text and stronger outlines, which helps with low vision or a bright room.",
        "No effect on speed.",
    ) {
        OnOff(vm.highContrast) { vm.turnHighContrast(it) }
    }

    Setting(
        "Highlight colour",
        "The colour used for the highlight, buttons and progress bars. Yellow and blue are easiest to tell apart with colour blindness.",
        "No effect on speed.",
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Unlike the other pickers, each highlight option carries a colour swatch built from
            // the ARGB value for that colour.
            HighlightColour.values().forEach { c ->
                CancellableOpt(
                    HighlightColours.labelFor(c),
                    selected = vm.highlightColour == c,
                    swatch = Color(HighlightColours.swatchArgb(c)),
                ) { vm.setHighlightColour(c) }
            }
        }
    }

    Setting(
        "TV guide rows",
        "Compact fits more channels on screen at once; large makes each row taller and easier to read.",
        "No effect on speed.",
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            GuideDensity.values().forEach { d ->
                Opt(d.label, selected = vm.guideDensity == d) { vm.setGuideDensity(d) }
            }
        }
    }

    Setting(
        "Clock",
        "A small clock in the top-right corner of the screen. Choose whether it also shows while you're watching.",
        "No effect on speed.",
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ClockStyle.values().forEach { s ->
                Opt(s.label, selected = vm.clockStyle == s) { vm.setClockStyle(s) }
            }
        }
    }

    Setting(
        "Animations",
        "Gentle fades and slides when moving between screens.",
        "Turning them off makes screen changes instant, which can feel snappier on a Fire Stick or older box.",
    ) {
        OnOff(vm.animations) { vm.setAnimationsEnabled(it) }
    }
}
