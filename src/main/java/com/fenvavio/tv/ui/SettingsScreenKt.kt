package com.fenvavio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.UserAgents

/*
 * The subscription settings section: the list of TV services, the backup and
 * user-agent options and the stream format, and editing a subscription's user agent.
 */
@Composable
private fun SubscriptionSettings(vm: AppViewModel) {
    val sub = vm.activeSubscription
    // Holds a subscription id only as a confirmation flag: while it is non-null the Cancel and
    // Forget it chips show, and Forget it always removes the active subscription.
    var removing by remember { mutableStateOf<String?>(null) }
    var editingUa by remember { mutableStateOf(false) }
    // Reset the edited user agent whenever another subscription becomes active
    var customUa by rememberSaveable(sub?.id) { mutableStateOf(sub?.userAgent ?: "") }
    Setting("Your subscriptions", "The TV services ShedTV signs in to. OK switches to one; hold OK on one to edit it. Favourites, history, hidden categories and category order are kept separately for each.") {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            vm.subscriptions.forEach { s ->
                val active = s.id == sub?.id
                // OK switches to this subscription and holding OK opens it for editing. A focused
                // tile is tinted more strongly than the active one, so the remote's position stays
                // visible.
                FocusTile({ vm.switchSubscription(s) }, Modifier.width(620.dp), { vm.startEditSubscription(s) }, active, 12.dp, 1.02f) { f ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(if (f) Palette.accent.copy(0.18f) else if (active) Palette.accent.copy(0.08f) else Palette.card)
                            .padding(horizontal = 18.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
) {
                        val suffix = if (s.playlist) "your playlist" else "your provider"
                        // For example, the active playlist reads "Watching now · your playlist".
                        val line = if (active) "Watching now · $suffix" else suffix
                        Column(Modifier.weight(1f)) {
                            Text(s.name, color = if (f) Palette.text else Palette.textDim)
                            Text(line, color = if (f) Palette.textDim else Palette.textMuted, fontSize = 12.sp)
                        }
}
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Chip("Add a provider", false, true, modifier = Modifier.testDescribe("add-subscription")) { vm.pendingScreen = "addsubscription" }
                Chip("Add another playlist", false, true) { vm.goto("addplaylist") }
                if (sub != null) {
                    Chip("Switch provider", false, true) { vm.pendingScreen = "addsubscription" }
                    Chip("Edit…", false, true) { vm.startEditSubscription(sub) }
                    // Offered only when another subscription exists, so the last one can't be
                    // forgotten from here.
                    if (vm.subscriptions.size > 1) Chip("Forget this", false, true) { removing = sub.id }
                    if (removing != null) {
                        Chip("Cancel", false, true) { removing = null }
                        Chip("Forget it", true, true) { vm.removeSubscriptionLocal(sub); removing = null }
                    }
                }
            }
        }
    }
    // Backups need at least one other subscription, so the setting is hidden otherwise.
    if (vm.subscriptions.size > 1) Setting("Use other subscriptions as backup", "If a channel won't play, ShedTV tries the same channel on your other subscriptions, and search shows their channels and films too.", "Their channel lists load in the background when ShedTV opens, which takes a little longer on slow boxes. No extra connections are used until a backup actually plays.") {
        OnOff(on = vm.useBackups, set = { vm.turnBackups(it) })
    }
    if (sub != null) {
        Setting("User agent for ${sub.name}", "The name ShedTV gives your provider when it connects, the way a web browser says which browser it is. Leave it on Android device unless your provider blocks apps or asks for a particular player. Currently: ${UserAgents.labelFor(sub.userAgent)}.", "Takes effect from the next channel you open. No effect on speed.") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                UserAgents.options.forEach { option ->
                    val label = UserAgents.labelFor(option)
                    // A null option is the default user agent, tagged "default" in the test
                    // description. Picking any preset also closes the custom editor.
                    Chip(label, option == sub.userAgent, true, Modifier.testDescribe("user-agent-${option ?: "default"}")) { vm.updateActive(option); editingUa = false }
                }
                // Reloads the field from the stored value, so text typed earlier and never applied
                // is dropped.
                Chip("Custom…", false, true) { customUa = sub.userAgent; editingUa = true }
            }
            if (editingUa) {
                // Created inside the branch, so each opening of the editor gets a fresh requester.
                val focused = remember { FocusRequester() }
                // Runs each time the editor enters composition and moves focus into the field, so
                // a remote user can type straight away.
                LaunchedEffect(Unit) { focused.requestFocus() }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Done on the keyboard applies the text just like "Use this".
                    OutlinedTextField(customUa, { customUa = it }, Modifier.width(480.dp).focusRequester(focused), singleLine = true, label = { Text("User agent or player name") }, keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { vm.updateActive(customUa); editingUa = false }), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Palette.text, unfocusedTextColor = Palette.text, focusedBorderColor = Palette.accent, unfocusedBorderColor = Palette.textMuted, focusedLabelColor = Palette.accent, unfocusedLabelColor = Palette.textMuted, cursorColor = Palette.accent, focusedContainerColor = Palette.card, unfocusedContainerColor = Palette.card))
                    Chip("Use this") { vm.updateActive(customUa); editingUa = false }
                    // Puts the stored value back so the next opening starts from it.
                    Chip("Cancel") { editingUa = false; customUa = sub.userAgent }
                }
            }
        }
        // Only provider subscriptions have a stream format; playlists never show this setting.
        if (!sub.playlist) Setting("Stream format", "How live channels are sent to ShedTV. MPEG-TS starts quickest and works with live rewind and recording, so it's the best choice for most people. Try HLS only if some channels won't play.", "With HLS, live rewind is unavailable. No difference in picture quality.") {
            // A subscription with no saved mode shows auto as selected.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { ConnectMode.entries.forEach { Chip(it.label, (vm.activeSubscription?.connectMode ?: ConnectMode.auto) == it, true) { vm.updateActive(connectMode = it) } } }
        }
    }

}
