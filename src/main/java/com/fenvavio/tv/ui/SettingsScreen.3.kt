package com.fenvavio.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen

// This file shows part 4 of 7 of the SettingsScreen.kt top-level declarations. It holds the
// TV and playback settings screens.
// Members used here but declared in other parts:
// fun Setting(title: String, description: String, note: String, content: @Composable () -> Unit)
// fun OnOff(on: Boolean, onLabel: String? = null, offLabel: String? = null, set: (Boolean) -> Unit)
// fun Chip(label: String, selected: Boolean = false, highlighted: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit)

@Composable
private fun TvSettings(vm: AppViewModel) {
    // Each callback is wrapped in remember(vm) so the same lambda instance survives recomposition
    // and is rebuilt only when the view model changes. The other rows follow the same pattern.
    Setting(
        "Categories",
        "Hide categories you never use and put the rest in the order you like. Hidden categories also stay out of the guide and search. ${vm.hiddenCategories.size} hidden at the moment. Shortcut: hold OK on any category in Live TV or the guide.",
        "Hiding categories you don't watch makes the guide and channel lists quicker on slower boxes.",
    ) { Chip("Manage categories", onClick = remember(vm) { { vm.navigate(Screen.Categories) } }) }

    Setting(
        "One entry per channel",
        "Many providers list each channel several times (UHD, FHD, HD and SD). With this on you see each channel once, ShedTV plays the best version, and it switches to another version by itself if one fails. Press ▶▶ while watching to try the next version.",
        "No effect on speed; channel lists are shorter and easier to scroll.",
    ) { OnOff(vm.mergeQualities, set = remember(vm) { { on -> vm.setMergeQualitiesEnabled(on) } }) }

    Setting(
        "What OK does in Live TV",
        "Full screen: OK on a channel goes straight to full screen. Preview first: the first OK plays it in the preview window so you can check what's on, and a second OK goes full screen.",
        "Preview first needs the preview window (below) turned on.",
    ) {
        // The switch's "on" side stores "play" (Full screen) and "off" stores "preview". Any saved
        // value other than "play" shows as Preview first, and toggling only ever writes one of
        // these two strings.
        OnOff(vm.okAction == "play", "Full screen", "Preview first", remember(vm) { { on -> vm.chooseOkAction(if (on) "play" else "preview") } })
    }

    Setting(
        "Preview window",
        "Plays the highlighted channel, muted, in a small window in Live TV and the guide. Press OK and it carries on full screen without restarting.",
        "Uses your connection while you browse, and on a Fire Stick moving between channels can feel a little slower. On one-connection subscriptions, downloads pause while it plays.",
    ) { OnOff(vm.previewEnabled, set = remember(vm) { { on -> vm.turnPreview(on) } }) }

    // The guide row appears only while a subscription is active. The subscription value itself is
    // not used inside the block.
    vm.activeSubscription?.let {
        // A null guideStatus falls back to "The guide is up to date."; the chip asks loadGuide for
        // a forced refresh with true.
        Setting(
            "TV guide",
            "${vm.guideStatus ?: "The guide is up to date."} It refreshes itself every 8 hours; refresh it now if listings look out of date.",
            "A refresh downloads the whole guide, which can take up to a minute on big providers. You can keep watching while it does.",
        ) { Chip("Refresh guide now", onClick = remember(vm) { { vm.loadGuide(true) } }) }
    }
}

@Composable
private fun PlaybackSettings(vm: AppViewModel) {
    Setting(
        "Live rewind",
        "Keeps up to the last 30 minutes of the channel you're watching, so you can pause live TV and rewind. It starts from the moment you tune in.",
        "Uses up to 1.5 GB of storage while you watch, freed when you stop. On a nearly full Fire Stick, leave it off. MPEG-TS stream format only.",
    ) { OnOff(vm.liveRewind, set = remember(vm) { { on -> vm.setLiveRewindEnabled(on) } }) }

    // Toggling passes null as the second argument of setSubtitlePref, so this switch sets only the
    // on/off flag.
    Setting(
        "Subtitles",
        "Shows subtitles when a channel, film or episode includes them. You can also change this while watching: hold OK (or press ☰) for subtitles and audio.",
        "No effect on speed. Not every channel broadcasts subtitles.",
    ) { OnOff(vm.subtitlesEnabled, "On when available", "Off", remember(vm) { { on -> vm.setSubtitlePref(on, null) } }) }

    Setting(
        "Stay at 50Hz",
        "UK TV runs at 50 frames a second. Many TVs blank for a second whenever the frame rate changes, for example going full screen. With this on, ShedTV switches the TV to 50Hz once when it opens, so it doesn't blank again. Channels at 60 frames a second still switch.",
        "No effect on speed. Needs \"Match original frame rate\" (or similar) turned on in your device's display settings.",
    ) { OnOff(vm.stay50Hz, set = remember(vm) { { on -> vm.setStay50HzEnabled(on) } }) }
}
