/*
 * Builds the settings screen: a left column of section tiles and a scrolling right-hand column
 * showing the chosen section's settings, beside the app's nav rail. The chosen section is kept as
 * an index in vm.settingsTab, which tile clicks and tile focus both write, so the right column
 * follows whichever tile the remote lands on. Two pieces of shared state drive Back:
 * firstRequester sits on the selected tile, and contentFocused is set by the right column's focus
 * listener, so onBackPressed either returns focus to the tile or leaves the screen. Each section
 * is a stack of Setting cards whose Chip and OnOff rows read values from the view model and call
 * its setters when pressed.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.fenvavio.tv.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Subscription
import com.fenvavio.tv.data.UserAgents
import com.fenvavio.tv.download.DownloadManager
import com.fenvavio.tv.record.RecorderManager
import kotlinx.coroutines.delay

@Composable
fun SettingsScreen(vm: AppViewModel) {
    // getOrElse falls back to Subs when the stored index is out of range, for example a
    // settingsTab of 12 with nine entries, so the screen never fails on a stale index.
    val tabs = SettingsTab.entries
    val tab = tabs.getOrElse(vm.settingsTab) { SettingsTab.Subs }
    // firstRequester is attached only to the selected tile, so requesting focus on it always lands
    // on the section currently shown.
    val firstRequester = remember { FocusRequester() }
    // contentFocused is true while any control in the right-hand column holds focus, and
    // onBackPressed reads it to choose between refocusing the tile and going home.
    val contentFocused = remember { mutableStateOf(false) }

    // Pull focus to the active tab whenever the screen is shown.
    LaunchedEffect(Unit) {
        // The short wait lets the first layout attach firstRequester to a tile before focus is
        // requested; runCatching absorbs the exception requestFocus throws if no node has been
        // attached yet.
        delay(100)
        runCatching { firstRequester.requestFocus() }
    }

    // BackHandler intercepts system Back for as long as this screen is in composition, so Back
    // never reaches the default handler here.
    BackHandler {
        onBackPressed(vm, contentFocused, firstRequester)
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
            // Tiles are drawn in enum order, and selected compares with tab, which may be the Subs
            // fallback rather than the raw stored index.
            for (entry in SettingsTab.entries) {
                val selected = entry == tab
                // Focusing a tile selects its section through selectTabOnFocus, so moving up and
                // down switches sections without pressing OK; the click does the same for touch or
                // mouse.
                FocusTile(
                    onClick = { selectTab(vm, entry) },
                    selected = selected,
                    cornerRadius = 10.dp,
                    scale = 1.03f,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (selected) Modifier.focusRequester(firstRequester) else Modifier)
                        .onFocusChanged { selectTabOnFocus(vm, entry, it) },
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
            // The weighted spacer takes the leftover height and pushes the hint text to the bottom
            // of the column.
            Spacer(Modifier.weight(1f))
            Text(
                "Up and down to pick a section, then right to change its settings. " +
                    "Back returns here.",
                color = Palette.textMuted,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 6.dp, bottom = 24.dp),
            )
        }

        // onFocusChanged sits before verticalScroll and padding, so hasFocus reports focus
        // anywhere inside the scrolling content, which is what contentFocused needs.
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

            // Any view-model error is shown above whichever section is open, in the live colour.
            vm.error?.let {
                Text(it, color = Palette.live, fontSize = 14.sp)
            }

            // One branch per SettingsTab entry; adding an entry to the enum needs a matching
            // branch here and a section composable.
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

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// While the flag is set, back moves focus to the requester instead of leaving the screen.
private fun onBackPressed(model: AppViewModel, state: MutableState<Boolean>, requester: FocusRequester) {
    // Trace: with a switch in the content focused, the first Back finds the flag true and
    // refocuses the selected tile; that moves focus out of the column, the flag becomes false, and
    // the next Back calls goHome.
    if (readFlag(state)) {
        runCatching { requester.requestFocus() }
    } else {
        model.goHome()
    }
}

/**
 * The stored value is the enum ordinal, so reordering SettingsTab entries changes which section a
 * saved index opens.
 */
private fun selectTab(model: AppViewModel, tab: SettingsTab) {
    model.settingsTab = tab.ordinal
}

private fun selectTabOnFocus(model: AppViewModel, tab: SettingsTab, it: FocusState) {
    // Only isFocused counts, so a tile losing focus, or a child gaining it, never changes the
    // section.
    if (it.isFocused) model.settingsTab = tab.ordinal
}

/**
 * A settings card: title, explanation, an optional note line marked with ⓘ, then the caller's
 * controls below a small gap; a null note leaves that line out entirely.
 */
@Composable
private fun Setting(
    title: String,
    body: String,
    note: String? = null,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.card.copy(alpha = 0.55f), RoundedCornerShape(14.dp))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(text = title, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(text = body, color = Palette.textSoft, fontSize = 13.sp)
        if (note != null) {
            Text(text = "ⓘ  $note", color = Palette.textMuted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(2.dp))
        content()
    }
}

/**
 * Two chips for a yes/no value: exactly one is selected, chosen by on, and each click calls set
 * with its fixed value even when that value is already chosen.
 */
@Composable
private fun OnOff(on: Boolean, onText: String = "On", offText: String = "Off", set: (Boolean) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Chip(onText, selected = on, onClick = { set(true) })
        Chip(offText, selected = !on, onClick = { set(false) })
    }
}

/**
 * label and icon draw the left-hand tile and blurb the line under the section heading; the
 * declaration order fixes both the tile order and the ordinal stored in vm.settingsTab.
 */
private enum class SettingsTab(val label: String, val icon: String, val blurb: String) {
    Subs("Subscriptions", "⌂", "Your TV services and how ShedTV talks to them"),
    Tv("TV & guide", "▦", "Channel lists, the guide and the preview window"),
    Playback("Playback", "▶", "Rewind, subtitles and picture"),
    Saving("Recording & downloads", "●", "Recordings are live TV you've recorded; downloads are films and episodes saved to watch offline"),
    Menu("Menu & start screen", "☰", "Which sections you see, their order, and where ShedTV opens"),
    Display("Display", "◐", "Text size, contrast, colour, clock and animations"),
    Lock("Parental lock", "🔒", "A PIN for the categories you choose"),
    Kids("Kids mode", "☺", "Only children's channels, films and series, with bedtime and time limits"),
    About("About & updates", "ⓘ", "Version, updates and licences"),
}

@Composable
private fun TvSettings(vm: AppViewModel) {
    // The hidden count is read from vm.hiddenCategories when this card is composed; the chip opens
    // the Categories screen.
    Setting(
        "Categories",
        "Hide categories you never use and put the rest in the order you like. Hidden categories also stay out of the guide and search. ${vm.hiddenCategories.size} hidden at the moment. Shortcut: hold OK on any category in Live TV or the guide.",
        "Hiding categories you don't watch makes the guide and channel lists quicker on slower boxes.",
    ) { Chip("Manage categories", onClick = remember(vm) { { vm.navigate(Screen.Categories) } }) }

    // remember(vm) keeps the same setter lambda across recompositions while the view model stays
    // the same; the other switches in this section use the same pattern.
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
        // okAction is stored as the string "play" or "preview"; on is true only for "play", so any
        // other stored value shows "Preview first" as selected.
        OnOff(vm.okAction == "play", "Full screen", "Preview first", remember(vm) { { on -> vm.chooseOkAction(if (on) "play" else "preview") } })
    }

    // Turning the preview window on or off goes through vm.turnPreview with the chosen value.
    Setting(
        "Preview window",
        "Plays the highlighted channel, muted, in a small window in Live TV and the guide. Press OK and it carries on full screen without restarting.",
        "Uses your connection while you browse, and on a Fire Stick moving between channels can feel a little slower. On one-connection subscriptions, downloads pause while it plays.",
    ) { OnOff(vm.previewEnabled, set = remember(vm) { { on -> vm.turnPreview(on) } }) }

    // The guide card appears only when there is an active subscription; a null guideStatus is
    // replaced by the fixed up-to-date sentence before the refresh advice.
    vm.activeSubscription?.let {
        Setting(
            "TV guide",
            "${vm.guideStatus ?: "The guide is up to date."} It refreshes itself every 8 hours; refresh it now if listings look out of date.",
            "A refresh downloads the whole guide, which can take up to a minute on big providers. You can keep watching while it does.",
        ) { Chip("Refresh guide now", onClick = remember(vm) { { vm.loadGuide(true) } }) }
    }
}

@Composable
private fun PlaybackSettings(vm: AppViewModel) {
    // Each playback switch reads its current value from the view model and passes the new Boolean
    // to the matching setter.
    Setting(
        "Live rewind",
        "Keeps up to the last 30 minutes of the channel you're watching, so you can pause live TV and rewind. It starts from the moment you tune in.",
        "Uses up to 1.5 GB of storage while you watch, freed when you stop. On a nearly full Fire Stick, leave it off. MPEG-TS stream format only.",
    ) { OnOff(vm.liveRewind, set = remember(vm) { { on -> vm.setLiveRewindEnabled(on) } }) }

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

// --- Parental lock settings ---

@Composable
private fun LockSettings(vm: AppViewModel) {
    // The explanation swaps on pinSet: with a PIN it describes how locked categories stay open,
    // without one it asks for a 4-digit PIN.
    Setting(
        "PIN",
        if (vm.pinSet) "A PIN is set. Locked categories are hidden from Live TV, the guide, search and Home until someone enters it; once entered they stay open until ShedTV is closed or you lock them again."
        else "Set a 4-digit PIN, then choose which categories need it. Locked categories are hidden from every list until the PIN is entered.",
        "No effect on speed. If you forget the PIN, clearing ShedTV's data (in your device's app settings) removes it, along with your other settings.",
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Set and Change both call vm.setNewPin. Only pinSet decides which label shows, and
            // Remove is offered only when a PIN exists.
            if (!vm.pinSet) Chip("Set PIN", false) { vm.setNewPin() }
            if (vm.pinSet) Chip("Change PIN", false) { vm.setNewPin() }
            if (vm.pinSet) Chip("Remove PIN", false, danger = true) { vm.removePin() }
        }
    }

    // The adult lock and the per-category list appear only once a PIN exists, since changing a
    // lock goes through askPin.
    if (vm.pinSet) {
        Setting(
            "Lock adult categories automatically",
            "Locks any category whose name suggests adult content (for example Adult, XXX or 18+), including new ones your provider adds later.",
        ) {
            // OnOff's trailing lambda receives the chosen Boolean as it and passes it straight to
            // turnLockAdult.
            OnOff(vm.lockAdult) { vm.turnLockAdult(it) }
        }

        Setting(
            "Locked categories",
            "OK locks or unlocks a category. You'll be asked for the PIN first if the lock is closed.",
        ) {
            // The list is built from vm.allCategories, one row per category.
            val cats = vm.allCategories
            // The LazyColumn is given a fixed height because it sits inside the vertically
            // scrolling content column, and a lazy list cannot be measured with unbounded height.
            LazyColumn(Modifier.height(320.dp).width(520.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(cats.size) { i ->
                    val cat = cats[i]
                    // The lock state is read per row by category id, so each row's Locked or
                    // Unlocked label comes from the view model rather than from the list itself.
                    val locked = vm.categoryLockedSetting(cat.id)
                    // Clicking asks for the PIN if the lock is closed, then toggles the
                    // category's lock by its id.
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { vm.askPin("Enter your PIN to change locks") { vm.toggleCategoryLock(cat.id) } }
                            .padding(vertical = 6.dp, horizontal = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The name takes the remaining width and is cut with an ellipsis, keeping
                        // the state label at the right edge.
                        Text(cat.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        Text(if (locked) "Locked" else "Unlocked", style = MaterialTheme.typography.labelLarge, color = if (locked) Palette.accent else Palette.textMuted)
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
            // A chip is selected only when vm.textScale exactly equals its Float scale, so a
            // stored scale outside 1.0, 1.15 and 1.3 leaves no chip selected.
            TextSize.values().forEach { size ->
                Chip(size.label, selected = vm.textScale == size.scale) { vm.chooseTextScale(size.scale) }
            }
        }
    }

    Setting(
        "High contrast",
        "Pure black backgrounds, brighter text and stronger outlines, which helps with low vision or a bright room.",
        "No effect on speed.",
    ) {
        // The high-contrast switch passes the chosen value directly to turnHighContrast.
        OnOff(vm.highContrast) { vm.turnHighContrast(it) }
    }

    Setting(
        "Highlight colour",
        "The colour used for the highlight, buttons and progress bars. Yellow and blue are easiest to tell apart with colour blindness.",
        "No effect on speed.",
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Palette.accents is destructured into a display name and an ARGB value; the chip
            // whose value equals vm.accent is selected, and picking one stores that ARGB value.
            Palette.accents.forEach { (name, argb) ->
                CancellableOpt(
                    name,
                    selected = vm.accent == argb,
                    swatch = Color(argb),
                ) { vm.chooseAccent(argb) }
            }
        }
    }

    Setting(
        "TV guide rows",
        "Compact fits more channels on screen at once; large makes each row taller and easier to read.",
        "No effect on speed.",
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each chip stores its enum name, for example "compact", and is selected when
            // vm.guideRows holds the same string.
            GuideDensity.values().forEach { d ->
                Chip(d.label, selected = vm.guideRows == d.name) { vm.chooseGuideRows(d.name) }
            }
        }
    }

    Setting(
        "Clock",
        "A small clock in the top-right corner of the screen. Choose whether it also shows while you're watching.",
        "No effect on speed.",
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Same pattern as the guide rows: the stored clock mode is the enum name, such as
            // "menus".
            ClockStyle.values().forEach { s ->
                Chip(s.label, selected = vm.clockMode == s.name) { vm.chooseClock(s.name) }
            }
        }
    }

    Setting(
        "Animations",
        "Gentle fades and slides when moving between screens.",
        "Turning them off makes screen changes instant, which can feel snappier on a Fire Stick or older box.",
    ) {
        // The animations switch passes the chosen value to setAnimationsEnabled.
        OnOff(vm.animations) { vm.setAnimationsEnabled(it) }
    }
}

@Composable
private fun AboutSettings(model: AppViewModel) {
    // u is the view model's updater; the card reads its status, version, build numbers and flags
    // on each composition.
    val u = model.updater
    // When status is null the card shows the installed version name and build instead, followed by
    // the fixed sentence about checks.
    Setting("App update",
        (u.status ?: "You have ShedTV ${u.versionName} (build ${u.currentBuild}).") +
            " ShedTV checks for new versions when it opens; you can also check now. Updates keep all your settings, subscriptions and favourites.",
        if (!u.canInstall) "The first time, your device needs to allow ShedTV to install apps. Install opens that switch for you." else null) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // While busy the label reads "Checking…", but the chip stays clickable and still calls
            // check with silent set to false.
            Chip(if (u.busy) "Checking…" else "Check now") {
                u.check(silent = false)
            }
            // With an update available, the chip names the latest build when installing is allowed
            // and reads plain "Install" when it is not; both call install, and neither shows when
            // no update is available.
            if (u.available && u.canInstall)
                Chip("Install build ${u.latestBuild}") { u.install() }
            else if (u.available)
                Chip("Install") { u.install() }
        }
    }
    // The About card has an empty content block, so it shows only its title and text.
    Setting("About ShedTV", "ShedTV is a free player. It doesn't provide any channels or content: you sign in with a TV service you're entitled to use. Install guides and news: tvplayer.example") {}
}

// ─── Shared bits ─────────────────────────────────────────────────────────────

@Composable
private fun Heading(title: String, subtitle: String) {
    Column(Modifier.padding(top = 6.dp)) {
        Text(title, color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = Palette.textMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun Chip(label: String, selected: Boolean = false, danger: Boolean = false, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The enabled check lives inside the click lambda, so FocusTile always receives a handler and
    // only the call to onClick is dropped when the chip is disabled.
    FocusTile(onClick = { if (enabled) onClick() }, modifier = modifier, selected = selected, cornerRadius = 10.dp, scale = 1.05f) {
        // Unselected chips get a faint white fill (ARGB 0x1A alpha, about 10% opacity); selected
        // ones stay transparent so FocusTile's selected look shows. Danger chips use the live
        // colour instead of the inherited one; a chip that can't be used is faded.
        Text(label,
            color = (if (danger) Palette.live else LocalContentColor.current).copy(alpha = if (enabled) 1f else 0.4f),
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            modifier = Modifier
                .background(if (selected) Color.Transparent else Color(0x1AFFFFFF), RoundedCornerShape(10.dp))
                .padding(horizontal = 16.dp, vertical = 9.dp))
    }
}

/*
 * The subscription settings section: the list of TV services, the backup and
 * user-agent options and the stream format, and editing a subscription's user agent.
 */
@Composable
private fun SubscriptionSettings(vm: AppViewModel) {
    // sub is null when no subscription is active; the user-agent and stream-format cards below
    // depend on it.
    val sub = vm.activeSubscription
    // Holds the id of the subscription whose Remove chip was pressed once; the second press
    // removes it.
    val removing = remember { mutableStateOf<String?>(null) }
    // editingUa decides whether the custom user-agent editor row is shown; the Custom… chip opens
    // it and Done, Use this and Cancel close it.
    val editingUa = remember { mutableStateOf(false) }
    // Reset the edited user agent whenever another subscription becomes active
    val customUa = rememberSaveable(sub?.id) { mutableStateOf<String?>(sub?.userAgent ?: "") }
    Setting("Your subscriptions", "The TV services ShedTV signs in to. OK switches to one; hold OK on one to edit it. Favourites, history, hidden categories and category order are kept separately for each.") {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each subscription gets a tile; active compares ids, so only the one matching the
            // active subscription is marked.
            vm.subscriptions.forEach { s ->
                val active = s.id == sub?.id
                // The first lambda switches to the subscription and the second starts editing it;
                // the card text ties editing to holding OK.
                FocusTile({ vm.switchSubscription(s) }, Modifier.width(620.dp), { vm.startEditSubscription(s) }, active, 12.dp, 1.02f) { f ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(if (f) Palette.accent.copy(0.18f) else if (active) Palette.accent.copy(0.08f) else Palette.card)
                            .padding(horizontal = 18.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
) {
                        // Example: an inactive provider subscription reads "your provider", while
                        // the active playlist one reads "Watching now · your playlist".
                        val suffix = if (s.playlist) "your playlist" else "your provider"
                        val line = if (active) "Watching now · $suffix" else suffix
                        Column(Modifier.weight(1f)) {
                            Text(s.name, color = if (f) Palette.text else Palette.textSoft)
                            Text(line, color = if (f) Palette.textSoft else Palette.textMuted, fontSize = 12.sp)
                        }
}
                }
            }
            // The action chips receive removing, so the two-press remove state survives
            // recompositions of this section.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SubscriptionActionsContent(vm, sub, removing)
            }
        }
    }
    // The backup option is offered only with at least two subscriptions, since backups come from
    // the other subscriptions.
    if (vm.subscriptions.size > 1) Setting("Use other subscriptions as backup", "If a channel won't play, ShedTV tries the same channel on your other subscriptions, and search shows their channels and films too.", "Their channel lists load in the background when ShedTV opens, which takes a little longer on slow boxes. No extra connections are used until a backup actually plays.") {
        OnOff(on = vm.useBackups, set = { vm.turnBackups(it) })
    }
    if (sub != null) {
        // The current user agent is named through UserAgents.labelFor, so a preset shows its label
        // rather than the raw string.
        Setting("User agent for ${sub.name}", "The name ShedTV gives your provider when it connects, the way a web browser says which browser it is. Leave it on Android device unless your provider blocks apps or asks for a particular player. Currently: ${UserAgents.labelFor(sub.userAgent)}.", "Takes effect from the next channel you open. No effect on speed.") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SubscriptionPresetsContent(vm, sub, customUa, editingUa)
            }
            // The editor row appears only while editingUa is true; it edits customUa, not the
            // subscription, until it is confirmed.
            if (editingUa.value) {
                val focused = remember { FocusRequester() }
                // LaunchedEffect(Unit) runs each time the editor row enters composition, so focus
                // jumps into the text field whenever the editor opens.
                LaunchedEffect(Unit) { focused.requestFocus() }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Typing only updates customUa; pressing Done on the keyboard saves it with
                    // updateActive and closes the editor, the same as the Use this chip.
                    OutlinedTextField(customUa.value ?: "", { customUa.value = it }, Modifier.width(480.dp).focusRequester(focused), singleLine = true, label = { Text("User agent or player name") }, keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { vm.updateActive(customUa.value); editingUa.value = false }), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Palette.text, unfocusedTextColor = Palette.text, focusedBorderColor = Palette.accent, unfocusedBorderColor = Palette.textMuted, focusedLabelColor = Palette.accent, unfocusedLabelColor = Palette.textMuted, cursorColor = Palette.accent, focusedContainerColor = Palette.card, unfocusedContainerColor = Palette.card))
                    Chip("Use this") { vm.updateActive(customUa.value); editingUa.value = false }
                    // Cancel closes the editor and puts customUa back to the saved user agent, so
                    // the next opening starts from the stored value.
                    Chip("Cancel") { editingUa.value = false; customUa.value = sub.userAgent }
                }
            }
        }
        // The stream format card is shown only for provider subscriptions, not playlist ones.
        if (!sub.playlist) Setting("Stream format", "How live channels are sent to ShedTV. MPEG-TS starts quickest and works with live rewind and recording, so it's the best choice for most people. Try HLS only if some channels won't play.", "With HLS, live rewind is unavailable. No difference in picture quality.") {
            // Picking a chip saves the format on the active subscription.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { StreamFormatContent(vm) }
        }
    }

}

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
        // The recording switch passes the chosen value to turnRecording; the drive chooser below
        // shows only while recording is on.
        OnOff(vm.recordingEnabled) {
            vm.turnRecording(it)
        }
        if (vm.recordingEnabled) {
            // volume may be null, which leaves both drive chips unselected and drives the
            // free-space warning to zero.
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
                // With no volume, neither chip is selected or ticked. The drive chip can be
                // tapped only while a removable drive (USB or SD card) is there.
                val current = volume; val picked = RecorderManager.volumes().firstOrNull { it.removable }
                // Picking the drive chip saves the first removable volume found by
                // RecorderManager.volumes.
                Chip(
                    "Your chosen drive/folder" + if (current?.removable == true) "  ✓" else "",
                    selected = current?.removable == true,
                    enabled = picked != null,
                ) { picked?.let(vm::chooseRecordingVolume) }
                // The built-in chip uses the first non-removable volume; when there is none it is
                // disabled and labelled unavailable.
                val built = RecorderManager.volumes().firstOrNull { !it.removable }
                Chip(
                    "Built-in player" + when {
                        built == null -> "  (unavailable)"
                        // Compares with false rather than using !removable, so no volume does not
                        // tick the built-in chip.
                        current?.removable == false -> "  ✓"
                        else -> ""
                    },
                    selected = current?.removable == false,
                    enabled = built != null,
                ) { built?.let(vm::chooseRecordingVolume) }
            }
            // A missing volume counts as 0 bytes free, so the warning then reads 0.0 GB and 0
            // hours.
            val free = volume?.freeBytes ?: 0L
            // The warning shows under 16 GiB (17179869184 bytes). Example: 5 GiB free prints "5.0
            // GB" and, with whole-number division by 3 GiB, "about 1 hour(s)".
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

    // The context supplies the package manager used to check for a folder picker.
    val context = LocalContext.current
    // The system folder picker returns a tree URI; a cancelled pick returns null and nothing is
    // saved.
    val folderPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { treeUri -> treeUri?.let(vm::pickedDownloadFolder) }
    // Computed once per composition lifetime: the Choose a folder… chip appears only if some
    // activity handles ACTION_OPEN_DOCUMENT_TREE.
    val hasFolderPicker = remember {
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).resolveActivity(context.packageManager) != null
    }
    // sel is compared with each place's directory path to decide which chip is ticked and
    // selected.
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
            // The storage the system offers, read again each time the section recomposes.
            val downloadFolders = DownloadManager.volumes()
            // A chip is ticked only when its path equals the saved folder exactly; a folder chosen
            // through the picker may match none of these chips.
            downloadFolders.forEach { place ->
                Chip(
                    place.label + if (place.dir.path == sel) "  ✓" else "",
                    selected = place.dir.path == sel,
                ) { vm.setDownloadFolder(place.dir.path) }
            }
            // Pick any folder with the system picker.
            if (hasFolderPicker) {
                // Launching with null gives the picker no starting folder.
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
        // The first chip means Wi-Fi only, so on is true for Wi-Fi only, and the chosen value goes
        // to turnDownloadWifiOnly.
        OnOff(vm.downloadWifiOnly, onText = "Wi-Fi only", offText = "Any connection") {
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
            // The choices come from the current menu order and visibility, so hiding or moving a
            // section changes this list as well.
            OpenOnChoices(vm)
        }
    }

    Setting(
        "Watchlist",
        "Things ShedTV looks for in your guide (teams, shows, events) to show on " +
            "Home, with a reminder just before they start.",
    ) {
        // The chip label shows the current number of watchlist items and opens the Watchlist
        // screen.
        Chip("Edit watchlist (${vm.watchlist.items.size})") { vm.navigate(Screen.Watchlist) }
    }
}

@Composable
private fun KidsSettings(vm: AppViewModel) {
    // The body text depends on kidsMode; when it is on, it counts the allowed live, film and
    // series categories from the view model's lists.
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
            // The same chip opens Kids setup in both states; only its label changes.
            Chip(if (vm.kidsMode) "Change what's allowed" else "Set up Kids mode") { vm.navigate(Screen.KidsSetup) }
        }
    }
    // Bedtime and limits appear only while Kids mode is on.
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
    // Called inside the Kids mode FlowRow, so the note text and the optional chip are laid out as
    // items of that row.
    Text(
        "This filters by category names your provider already uses. To change " +
            "what's allowed, use any category's ♥ (Movies, Series or Live TV).",
        color = Palette.textMuted,
        fontSize = 12.sp,
    )
    if (vm.kidsMode) Chip("Turn off Kids mode") {
        // stopKids asks for the PIN first; switching off and its message happen only once the
        // right PIN is entered.
        vm.stopKids()
    }
}

/**
 * "+ Add", "from my phone" and "send" chips, plus "Edit" and a two-tap
 * "Remove" chip for the active subscription when there is one.
 */
@Composable
internal fun FlowRowScope.SubscriptionActionsContent(
    vm: AppViewModel,
    active: Subscription?,
    confirmRemove: MutableState<String?>,
) {
    // The first three chips always show and only start flows in the view model or navigate;
    // editing and removing need an active subscription.
    Chip("+  Add subscription", onClick = { vm.startAddSubscription() })
    Chip(
        "📱  Add from my phone / copy from another device",
        onClick = { vm.openReceive() },
    )
    Chip(
        "⇄  Send my setup to another device",
        onClick = { vm.navigate(Screen.SendSetup) },
    )
    if (active != null) {
        Chip(
            "Edit ${active.name}",
            onClick = { vm.startEditSubscription(active) },
        )
        // armed is true only when the stored id matches the active subscription, so after
        // switching to another subscription its chip starts unarmed.
        val armed = confirmRemove.value == active.id
        // While armed the chip switches to the danger colour and asks for a second press.
        Chip(
            if (armed) "Press again to remove" else "Remove ${active.name}",
            danger = armed,
            onClick = { removeOrConfirm(active, vm, confirmRemove) },
        )
    }
}

/** First press arms a "press again" state, the second removes. */
private fun removeOrConfirm(
    active: Subscription,
    vm: AppViewModel,
    confirmRemove: MutableState<String?>,
) {
    // Trace: the first press on subscription A stores A's id; the second finds it equal, clears
    // the state and removes A; a press on B while A is armed just re-arms for B.
    if (confirmRemove.value == active.id) {
        confirmRemove.value = null
        vm.removeSubscription(active)
    } else {
        confirmRemove.value = active.id
    }
}

/**
 * User-agent preset chips plus the always-shown "Custom…" chip, which
 * opens the custom user-agent editor.
 */
@Composable
internal fun FlowRowScope.SubscriptionPresetsContent(
    vm: AppViewModel,
    active: Subscription,
    customUa: MutableState<String?>,
    editingUa: MutableState<Boolean>,
) {
    // A preset chip is selected when the active user agent equals its value; pressing it saves the
    // preset, copies it into customUa so the editor starts from it, and closes the editor.
    for (preset in UserAgents.presets) {
        Chip(
            preset.label,
            selected = active.userAgent == preset.value,
            onClick = {
                vm.updateActive(userAgent = preset.value)
                customUa.value = preset.value
                editingUa.value = false
            },
        )
    }
    // Custom… is selected when labelFor returns "Custom" for the active user agent; pressing it
    // only opens the editor and saves nothing.
    Chip(
        "Custom…",
        selected = UserAgents.labelFor(active.userAgent) == "Custom",
        onClick = { editingUa.value = true },
    )
}

/**
 * "MPEG-TS (recommended)" / "HLS (m3u8)" chips; picking one sets the
 * active subscription's stream format.
 */
@Composable
internal fun FlowRowScope.StreamFormatContent(vm: AppViewModel) {
    // Selection reads vm.streamFormat; pressing saves "ts" on the active subscription through
    // updateActive.
    Chip(
        "MPEG-TS (recommended)",
        selected = vm.streamFormat == "ts",
        onClick = { vm.updateActive(streamFormat = "ts") },
    )
    // Same as above with "m3u8"; any other stored value leaves both chips unselected.
    Chip(
        "HLS (m3u8)",
        selected = vm.streamFormat == "m3u8",
        onClick = { vm.updateActive(streamFormat = "m3u8") },
    )
}

/** Text size choices; [scale] multiplies the system font size. */
private enum class TextSize(val label: String, val scale: Float) {
    /**
     * DisplaySettings compares these exact Float values with vm.textScale, so changing one also
     * changes which stored scale counts as selected.
     */
    Standard("Standard", 1.0f),
    /**
     * Example: under that multiplication a 15 sp tile label becomes 17.25 sp at Large.
     */
    Large("Large", 1.15f),
    /**
     * At Largest the same 15 sp label becomes 19.5 sp.
     */
    Largest("Largest", 1.3f),
}

/** TV guide row heights, named as the view model stores them. */
private enum class GuideDensity(val label: String) {
    /**
     * The lowercase entry names are the strings written to and compared with vm.guideRows, so
     * renaming an entry changes what is stored.
     */
    compact("Compact"),
    normal("Normal"),
    large("Large"),
}

/** Where the clock shows, named as the view model stores it. */
private enum class ClockStyle(val label: String) {
    /**
     * As with GuideDensity, these names are the values vm.clockMode holds.
     */
    off("Off"),
    menus("In menus"),
    always("Always, also while watching"),
}

/** A chip with a round colour swatch before its label. */
@Composable
private fun CancellableOpt(label: String, selected: Boolean, swatch: Color, onClick: () -> Unit) {
    // Uses the same unselected faint fill and 10 dp corners as Chip, adding a 14 dp round swatch
    // before the label.
    FocusTile(onClick = onClick, selected = selected, cornerRadius = 10.dp, scale = 1.05f) {
        Row(
            Modifier
                .background(if (selected) Color.Transparent else Color(0x1AFFFFFF), RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(14.dp).background(swatch, CircleShape))
            Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/**
 * The menu sections in their order. OK shows or hides one; hold OK to pick it up, up and down move
 * it, and OK puts it down again.
 */
@Composable
private fun MenuSections(vm: AppViewModel) {
    // carrying holds the id of the section picked up by a long press, or null when nothing is
    // being moved.
    var carrying by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // key(id) ties each tile's composition to its section id, so when moveMenu reorders the
        // list the carried tile keeps its state and focus as it moves.
        for (id in vm.orderedMenu()) androidx.compose.runtime.key(id) {
            // A section counts as shown unless its id is in vm.menuHidden.
            val shown = id !in vm.menuHidden
            // While any section is being carried, OK just drops it; otherwise OK flips this
            // section's visibility.
            FocusTile(
                onClick = { if (carrying != null) carrying = null else vm.setMenuShown(id, !shown) },
                modifier = Modifier.width(420.dp).onPreviewKeyEvent { e ->
                    if (carrying != id || e.type != KeyEventType.KeyDown) false
                    else when (e.key) {
                        Key.DirectionUp -> { vm.moveMenu(id, -1); true }
                        Key.DirectionDown -> { vm.moveMenu(id, 1); true }
                        else -> false
                    }
                },
                onLongClick = { carrying = id },
                selected = carrying == id,
                cornerRadius = 10.dp,
                scale = 1.02f,
            ) {
                // Hidden sections get spaces in place of the tick so names stay aligned, and the
                // carried one adds the move hint.
                Text(
                    (if (shown) "✓  " else "     ") + menuLabel(id) + if (carrying == id) "   ▲▼ move · OK to drop" else "",
                    fontSize = 15.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                )
            }
        }
        // Reset is delegated to vm.resetMenu; the list above redraws from vm.orderedMenu.
        Chip("Reset to the usual order") { vm.resetMenu() }
    }
}

/** One chip per section the start can open on, plus the last screen used. */
@Composable
private fun FlowRowScope.OpenOnChoices(vm: AppViewModel) {
    for (id in vm.orderedMenu().filter { it !in vm.menuHidden && it != "recordings" } + "last") {
        // The chip whose id equals vm.startScreen is selected, and pressing one stores its id with
        // chooseStart.
        Chip(if (id == "last") "Where I left off" else menuLabel(id), selected = vm.startScreen == id) { vm.chooseStart(id) }
    }
}
