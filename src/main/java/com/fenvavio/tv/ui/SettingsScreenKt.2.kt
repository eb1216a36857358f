package com.fenvavio.tv.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen

@Composable
private fun SavingSettings(vm: AppViewModel) {
    Setting(
        "Recording",
        "Record live TV from the player or the guide (hold OK, or press ☰). " +
            "If the stream glitches, ShedTV keeps going: it reconnects, tries " +
            "another version of the channel, then your other subscriptions, and " +
            "notes any gaps.",
        note = "Uses about 3 GB per hour of HD. Recording uses a connection, so on " +
            "one-connection subscriptions you can only watch what's being recorded. " +
            "Works best on a Shield or box with a USB drive.",
    ) {
        OnOff(vm.recordingEnabled) {
            vm.turnRecording(it)
        }
        // Storage choices and the free-space warning appear only once recording is turned on.
        if (vm.recordingEnabled) {
            val volume = vm.recordingVolume()
            Text(
                "Save recordings to:",
                color = Palette.textSoft,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // When the root is null, neither chip is selected or ticked. The picked-folder
                // chip can be tapped only when pickedWritable is true, not when it is null.
                val current = volume?.root
                Chip(
                    "Your chosen drive/folder" + if (current?.isPicked == true) "  ✓" else "",
                    selected = current?.isPicked == true,
                    enabled = volume?.pickedWritable == true,
                ) { vm.preferPickedVolume() }
                val built = volume?.builtIn
                Chip(
                    "Built-in player" + when {
                        built == null || !built.available -> "  (unavailable)"
                        // Compares with false rather than using !isPicked, so a null root does not
                        // tick the built-in chip.
                        current?.isPicked == false -> "  ✓"
                        else -> ""
                    },
                    selected = current?.isPicked == false,
                    enabled = built != null && built.available,
                ) { vm.useBuiltInVolume() }
            }
            // With no volume info this counts as zero free, so the warning shows "0.0 GB" and 0
            // hours rather than hiding.
            val free = volume?.freeBytes ?: 0L
            // The warning shows below 16 GiB. Hours use integer division by 3 GiB, matching the 3
            // GB per hour in the note: 10 GiB free prints "10.0 GB" and "about 3 hour(s)".
            if (free < 16L * 1024 * 1024 * 1024) {
                Text(
                    "⚠ Only %.1f GB free here: about %d hour(s) of HD."
                        .format(free / 1073741824.0, free / (3 * 1073741824L)),
                    color = Palette.live, fontSize = 12.sp,
                )
            }
            Text(
                "Recordings are kept in ShedTV's own folder and are removed if " +
                    "ShedTV is uninstalled.",
                color = Palette.textMuted, fontSize = 12.sp,
            )
        }
    }

    val context = LocalContext.current
    // Registered every time, even when no picker exists, since the launcher has to be created
    // during composition before it can be launched.
    val folderPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { treeUri -> treeUri?.let(vm::pickedDownloadFolder) }
    // Checked once per composition without a key. The chip is offered only when some activity
    // handles ACTION_OPEN_DOCUMENT_TREE, because launching with no handler would throw
    // ActivityNotFoundException.
    val hasFolderPicker = remember {
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).resolveActivity(context.packageManager) != null
    }
    // Read once for the whole section and matched on key, so exactly one listed folder is ticked
    // when its key equals the selection.
    val sel = vm.downloadFolder()
    Setting(
        title = "Downloads",
        body = "Save films and episodes to watch without the internet, such as on a plane. Use " +
            "Download on a film or season, or hold OK on an episode. With no internet, ShedTV " +
            "opens straight to your downloads.",
        note = "One download at a time, using one connection; on one-connection " +
            "subscriptions downloads pause while you watch. A film is usually 1 to 4 GB.",
    ) {
        Text("Save downloads to:", color = Palette.textSoft, fontSize = 13.sp)
        // The chosen folder is ticked.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Collected as state, so the chips recompose when the folder list changes.
            val downloadFolders = vm.downloadFolders.collectAsState().value
            downloadFolders.forEach { place ->
                Chip(
                    place.label + if (place.key == sel) "  ✓" else "",
                    selected = place.key == sel,
                ) { vm.useDownloadFolder(place.key) }
            }
            // Pick any folder with the system picker.
            if (hasFolderPicker) {
                // A null starting location lets the system picker choose where it opens.
                Chip("Choose a folder…", selected = false) { folderPicker.launch(null) }
            }
        }
        Text(
            "ShedTV's own folders are removed if ShedTV is uninstalled. " +
                "A folder you choose keeps your files, and other apps such as VLC can play them.",
            color = Palette.textMuted, fontSize = 12.sp,
        )

        // Wi-Fi only, so a phone's mobile data is never used; TV boxes are
        // always treated as Wi-Fi.
        Text(
            "Download over:",
            color = Palette.textSoft,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        OnOff(vm.downloadWifiOnly, onLabel = "Wi-Fi only", offLabel = "Any connection") {
            vm.turnDownloadWifiOnly(it)
        }
        Text(
            "Wi-Fi only stops phones using mobile data. TV boxes are always treated as Wi-Fi.",
            color = Palette.textMuted,
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun MenuSettings(vm: AppViewModel) {
    Setting(
        "Sections in the menu",
        "Choose which sections appear in the menu on the left, and their order. " +
            "OK shows or hides a section. To move one: hold OK to pick it up, move " +
            "it with up and down, then press OK to put it down. Hidden sections keep " +
            "everything in them: show them again and it's all still there. " +
            "Settings always stays at the bottom.",
        note = "No effect on speed. Recordings appears once recording is " +
            "turned on (Recording & downloads).",
    ) {
        // Order and visibility of the menu sections.
        MenuSections(vm)
    }

    // The screen shown on startup and by Back from anywhere.
    Setting(
        "Open ShedTV on",
        "The screen you see when ShedTV starts. Back from anywhere also brings " +
            "you here, and Back on this screen closes ShedTV.",
        note = "No effect on speed.",
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OpenOnChoices(vm)
        }
    }

    Setting(
        "Watchlist",
        "Things ShedTV looks for in your guide (teams, shows, events) to show on " +
            "Home, with a reminder just before they start.",
    ) {
        // The count comes from the current watchlist items each time this recomposes.
        Chip("Edit watchlist (${vm.watchlist.items.size})") { vm.navigate(Screen.Watchlist) }
    }
}

@Composable
private fun KidsSettings(vm: AppViewModel) {
    Setting(
        "Kids mode",
        if (vm.kidsMode) {
            "Kids mode is on. Only the categories you chose are visible, and " +
                "Settings needs your PIN. ${vm.kidsLive.size} live, " +
                "${vm.kidsMovies.size} film and ${vm.kidsSeries.size} series " +
                "categories are allowed."
        } else {
            "One step to make ShedTV child-friendly: only children's channels, " +
                "films and series are shown, and everything else (including " +
                "anything your provider adds later) stays hidden. Settings, " +
                "subscriptions and turning it off need your PIN."
        },
        note = "No effect on speed. It filters by category name, so " +
            "check the suggested list once; it's a filter, not a guarantee.",
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            KidsFilterNote(vm)
        }
    }
    // Bedtime and limits are shown only while Kids mode is on.
    if (vm.kidsMode) {
        Setting("Bedtime, limits and Home", "Changes take effect straight away.") {
            KidsExtras(vm)
        }
    }

    MakeItStick()
}

/** The category-allowlist note plus switch-off, in the Kids mode section. */
@Composable
private fun KidsFilterNote(vm: AppViewModel) {
    Text(
        "This filters by category names your provider already uses. To change " +
            "what's allowed, use any category's ♥ (Movies, Series or Live TV).",
        color = Palette.textMuted,
        fontSize = 12.sp,
    )
    Chip("Turn off Kids mode") {
        // Switching off and the toast run only inside the callback passed to whenPinIsRight, so
        // neither happens unless that callback is invoked.
        vm.whenPinIsRight {
            vm.setKidsMode(false)
            vm.showToast("Kids mode off")
        }
    }
}
