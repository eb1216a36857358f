/*
 * Builds the in-player side menus for live TV with Compose for TV and Media3. TrackMenu keeps the
 * player's current tracks in state, updated by a listener that lives as long as the composable. It
 * renders channel actions, catch-up, last channel, recording, subtitle rows and audio rows.
 * Picking a track rewrites the player's trackSelectionParameters and bumps a counter so the check
 * marks recompose. OptionsPanel shows a plain list of actions in the same panel styling, and
 * styleSubtitles sets up the PlayerView's caption view separately from either menu.
 */
package com.fenvavio.tv.ui

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.record.RecorderManager
import kotlinx.coroutines.delay
import java.util.Locale

/** Styled Media3 subtitles over the video: readable fraction, semi-transparent box, embedded styles ignored.
 *  Hides the subtitle view when [show] is false. */
fun PlayerView.styleSubtitles(show: Boolean = true) {
    val sv = subtitleView ?: return
    // Hiding returns before any styling. A later call with show = true shows it again and restyles.
    if (!show) { sv.visibility = View.GONE; return }
    sv.visibility = View.VISIBLE
    sv.setApplyEmbeddedStyles(false)
    // The size is a fraction of the subtitle view's height, so caption text scales with the player
    // rather than with a fixed sp value.
    sv.setFractionalTextSize(0.058f)
    // Arguments in order: white text, the translucent box, no window colour, no edge, an edge
    // colour that EDGE_TYPE_NONE leaves unused, and a null typeface for the default.
    sv.setStyle(
        CaptionStyleCompat(
            android.graphics.Color.WHITE,
            android.graphics.Color.argb(170, 0, 0, 0), // translucent black background
            android.graphics.Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_NONE,
            android.graphics.Color.BLACK,
            null,
        )
    )
}

/**
 * Builds a row label from the format's label, language, caption type and channel count. For
 * example, language "de", no label and 6 channels gives the display name of German in the device
 * locale plus " · 5.1". With no label and no usable language, index 0 gives "Track 1". The index
 * is counted within one group, so two groups can both show "Track 1".
 */
private fun trackLabel(format: Format, index: Int): String {
    // "und" and blank codes count as no language. If the locale has no display name for the code,
    // the raw code is used.
    val lang = format.language?.takeIf { it.isNotBlank() && it != "und" }
        ?.let { Locale.forLanguageTag(it).displayLanguage.takeIf { d -> d.isNotBlank() } ?: it }
    val raw = format.label?.takeIf { it.isNotBlank() } ?: lang ?: "Track ${index + 1}"
    // DVB subtitles and CEA closed captions get a visible tag.
    val caption = when (format.sampleMimeType) {
        MimeTypes.APPLICATION_DVBSUBS -> " (broadcast)"
        MimeTypes.APPLICATION_CEA608, MimeTypes.APPLICATION_CEA708 -> " (CC)"
        else -> ""
    }
    // The subwoofer is assumed to be one channel: 6 gives 5.1 and 8 gives 7.1. Below 6 channels no
    // suffix is added.
    val channels = when {
        format.channelCount >= 6 -> " · ${format.channelCount - 1}.1"   // 5.1 surround
        else -> ""
    }
    // The language is appended only when there is also a label that doesn't already contain it,
    // ignoring case. So label "Main" with English gives "Main · English", while "English stereo"
    // stays unchanged.
    val langSuffix = if (lang != null && format.label != null && !format.label!!.contains(lang, true)) " · $lang" else ""
    return "$raw$langSuffix$caption$channels"
}

/** Side panel listing the given actions; the first one takes focus and each closes the panel before running. */
@Composable
fun OptionsPanel(
    title: String,
    subtitle: String,
    actions: List<MenuAction>,
    onClose: () -> Unit,
) {
    val firstFocus = remember { FocusRequester() }
    // requestFocus throws if no element has attached the requester, for example when actions is
    // empty. runCatching swallows that. The short delay lets the rows be placed first.
    LaunchedEffect(Unit) { delay(60); runCatching { firstFocus.requestFocus() } }
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(380.dp)
            .background(Brush.horizontalGradient(listOf(Color(0x0007090C), Color(0xE607090C), Color(0xF507090C))))
            .padding(start = 40.dp, top = 28.dp, end = 24.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("OPTIONS", color = Palette.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            fontFamily = displayFamily, letterSpacing = 1.sp)
        Text(title, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("$subtitle  ·  Back to close", color = Palette.textMuted, fontSize = 11.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(bottom = 8.dp))

        // Only the first row gets the focus requester. Every click closes the panel before running
        // its action.
        actions.forEachIndexed { i, action ->
            MenuItem(
                label = action.label,
                selected = false,
                modifier = if (i == 0) Modifier.focusRequester(firstFocus) else Modifier,
                onClick = remember(action, onClose) { { onClose(); action.action() } },
            )
        }
    }
}

/** The full live-TV in-player popup: channel actions (catch-up / last channel / record) + CC + audio. */
@Composable
fun TrackMenu(
    vm: AppViewModel,
    player: Player,
    onPreviousChannel: (() -> Unit)?,
    channel: Channel? = null,
    actions: List<MenuAction> = emptyList(),
    onClose: () -> Unit,
) {
    // Re-read the tracks when they change; recompose after selection via this key.
    var tracks by remember { mutableStateOf(player.currentTracks) }
    // Incremented after each track choice. trackSelectionParameters isn't Compose state, so this
    // counter is what forces the check marks to be redrawn.
    var selectionKey by remember { mutableIntStateOf(0) }
    // Keyed on player: a new player gets a fresh listener, and the old one is removed on dispose.
    DisposableEffect(player) {
        val l = object : Player.Listener {
            override fun onTracksChanged(t: Tracks) { tracks = t }
        }
        player.addListener(l)
        onDispose { player.removeListener(l) }
    }
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { delay(60); runCatching { firstFocus.requestFocus() } }

    // Reading the state here subscribes this composition, so selectionKey++ recomposes it even
    // when the tracks themselves haven't changed.
    selectionKey // referenced to recompose the checks

    val text = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }
    val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    // "Off" counts as selected when the text track type is disabled, or when no text group is
    // selected at all.
    fun isOffSelected(): Boolean =
        player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) || text.none { it.isSelected }

    // A plain var, reset on every composition. The first row that calls firstMod gets the focus
    // requester, and later calls get a bare Modifier. Recording rows and individual subtitle rows
    // never call it.
    var first = false
    fun firstMod(): Modifier = if (first) Modifier else { first = true; Modifier.focusRequester(firstFocus) }

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(380.dp)
            .background(Brush.horizontalGradient(listOf(Color(0x0007090C), Color(0xE607090C), Color(0xF507090C))))
            .padding(start = 40.dp, top = 28.dp, end = 24.dp, bottom = 20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("OPTIONS", color = Palette.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            fontFamily = displayFamily, letterSpacing = 1.sp)
        Text("Back to close", color = Palette.textMuted, fontSize = 11.sp, modifier = Modifier.padding(bottom = 8.dp))

        // --- Channel actions provided by the overlay (last channel, record, …) ---
        actions.forEach { action ->
            MenuItem(
                label = action.label,
                selected = false,
                modifier = firstMod(),
                onClick = remember(action, onClose) { { onClose(); action.action() } },
            )
        }
        // Catch-up: offer to replay the programme currently on air from its start.
        val nowEntry = channel?.let { c -> vm.programmesFor(c).firstOrNull { it.isOn(System.currentTimeMillis()) } }
        // nowEntry is null when there is no channel or nothing is on air. The forced unwrap below
        // needs canCatchUp to be false in that case.
        if (channel != null && vm.canCatchUp(channel, nowEntry)) {
            val entry = nowEntry!!
            MenuItem(
                label = "⟲  Watch from the start (${formatTime(entry.start)})",
                selected = false,
                modifier = firstMod(),
                onClick = remember(vm, channel, entry, onClose) { { onClose(); vm.catchupFromPlayer(channel, entry) } },
            )
        }
        // Unlike the other rows, this one switches the channel first and closes the menu
        // afterwards.
        if (onPreviousChannel != null) {
            MenuItem("Last channel", selected = false, modifier = firstMod(),
                onClick = remember(onPreviousChannel, onClose) { { onPreviousChannel(); onClose() } })
        }
        // --- Recording (only when recording is enabled) ---
        if (channel != null && vm.recordingEnabled) {
            // A non-null rec means this channel is being recorded, so only a stop row is offered.
            val rec = vm.recordingFor(channel)
            if (rec == null) {
                // now is captured during composition to find the programme on now; the one-hour
                // item reads the clock at the click, so that recording ends one hour after it.
                val now = System.currentTimeMillis()
                val entry = vm.programmesFor(channel).firstOrNull { it.isOn(now) }
                if (entry != null) {
                    // The label and the stop time both use the programme end plus 15 minutes. A
                    // programme ending at 21:00 records until 21:15.
                    MenuItem(
                        label = "●  Record this programme (to ${formatTime(entry.end + 15 * 60_000)})",
                        selected = false, modifier = Modifier,
                        onClick = remember(vm, channel, entry, onClose) {
                            { vm.startRecording(channel, entry.title, entry.end + 15 * 60_000); onClose() }
                        },
                    )
                }
                // Fallback (and the only option off-EPG): record for the next hour.
                MenuItem("●  Record for 1 hour", selected = false, modifier = Modifier,
                    onClick = remember(vm, channel, entry, onClose) {
                        { vm.startRecording(channel, entry?.title ?: vm.channelLabel(channel), System.currentTimeMillis() + 60 * 60_000); onClose() }
                    })
            } else {
                // Stops by the recording's id. The menu then closes.
                MenuItem("■  Stop recording", selected = false, modifier = Modifier,
                    onClick = remember(rec, onClose) {
                        { RecorderManager.stop(rec.id); onClose() }
                    })
            }
        }

        // --- Subtitles / captions ---
        Section("SUBTITLES")
        // No text groups at all: nothing is selectable and the note replaces the list.
        if (text.isEmpty()) {
            Note("None in this stream")
        } else {
            MenuItem("Off", selected = isOffSelected(), modifier = firstMod(),
                onClick = remember(player, vm) {
                    {
                        // Disables text rendering outright rather than clearing an override, and
                        // stores the preference as off with no language.
                        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
                        vm.setSubtitlePref(false, null)
                        selectionKey++
                    }
                })
            text.forEach { group ->
                for (i in 0 until group.length) {
                    // Unsupported tracks are skipped, so they never appear as choices.
                    if (!group.isTrackSupported(i)) continue
                    val format = group.getTrackFormat(i)
                    val label = trackLabel(format, i)
                    // The check is hidden while subtitles are off, even if the player still
                    // reports the group's track as selected.
                    val selected = !isOffSelected() && group.isTrackSelected(i)
                    MenuItem(label, selected, modifier = Modifier,
                        onClick = remember(player, group, i, vm, format) {
                            {
                                // Text is re-enabled before the override is applied. The override
                                // replaces any earlier text override, so only one subtitle track
                                // is forced. The stored language may be null.
                                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                                    .build()
                                vm.setSubtitlePref(true, format.language)
                                selectionKey++
                            }
                        })
                }
            }
        }

        // --- Audio tracks (e.g. 5.1 when there's more than one) ---
        Section("AUDIO")
        // Counts supported audio tracks across all groups. Two groups with one supported track
        // each give 2, so the list is shown.
        val audioCount = audio.sumOf { g -> (0 until g.length).count { g.isTrackSupported(it) } }
        // With zero or one supported track there is nothing to choose, so only a note appears.
        if (audioCount <= 1) {
            Note("Only one audio track")
        } else {
            audio.forEach { group ->
                for (i in 0 until group.length) {
                    if (!group.isTrackSupported(i)) continue
                    val format = group.getTrackFormat(i)
                    val label = trackLabel(format, i)
                    val selected = group.isTrackSelected(i)
                    MenuItem(label, selected, modifier = firstMod(),
                        onClick = remember(player, group, i) {
                            {
                                // Only the audio override changes. Unlike subtitles, no preference
                                // is saved and no track type is disabled.
                                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                                    .build()
                                selectionKey++
                            }
                        })
                }
            }
        }
    }
}

/**
 * Small muted heading between the menu's groups of rows.
 */
@Composable
private fun Section(title: String) {
    Text(title, color = Palette.textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp, modifier = Modifier.padding(top = 10.dp, bottom = 2.dp))
}

/**
 * Muted text shown in place of a list that has nothing to choose from.
 */
@Composable
private fun Note(text: String) {
    Text(text, color = Palette.textMuted, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
}

/**
 * The check mark or five spaces keep labels at a similar indent. fillMaxWidth is appended to the
 * caller's modifier, so a focus requester passed in stays attached.
 */
@Composable
private fun MenuItem(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    FocusTile(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        selected = selected,
        cornerRadius = 10.dp,
        scale = 1.03f,
    ) {
        Text(
            text = (if (selected) "✓  " else "     ") + label,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        )
    }
}
