package com.fenvavio.tv

import android.app.Application
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.Player
import com.fenvavio.tv.data.Category
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.ChannelNames
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.data.SportMatcher
import com.fenvavio.tv.data.UserAgents
import com.fenvavio.tv.data.XtreamClient
import com.fenvavio.tv.player.LivePlayback
import com.fenvavio.tv.record.RecSource
import com.fenvavio.tv.record.RecorderManager
import com.fenvavio.tv.record.RecordingInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    val prefs = Prefs(application)
    private var client: XtreamClient? = null
    private var backupJob: Job? = null
    private val live = LivePlayback(application)

    private val backups = mutableStateMapOf<String, BackupSub>()
    private val backupClients = HashMap<String, XtreamClient>()

    // Connection limit per subscription id; a subscription without an entry allows one.
    private val connectionLimits = HashMap<String, Int>()

    /**
     * The saved preferences are read once, when the view model is created.
     */
    private val recordingEnabledState = mutableStateOf(prefs.getRecordingEnabled())
    var recordingEnabled: Boolean
        get() = recordingEnabledState.value
        private set(value) { recordingEnabledState.value = value }

    private val recordingDirState = mutableStateOf(prefs.getRecordingDir())
    var recordingDir: String?
        get() = recordingDirState.value
        private set(value) { recordingDirState.value = value }

    private val playingRecordingIdState = mutableStateOf<String?>(null)
    var playingRecordingId: String?
        get() = playingRecordingIdState.value
        private set(value) { playingRecordingIdState.value = value }

    /**
     * This is a plain field, not Compose state, so a change does not trigger recomposition by
     * itself.
     */
    var playingRecordingTail = false
        private set

    // One-line notice for the user (e.g. recording warnings).
    private val flashState = mutableStateOf<String?>(null)
    var flash: String?
        get() = flashState.value
        set(value) { flashState.value = value }

    fun turnRecording(on: Boolean) {
        recordingEnabled = on
        prefs.setRecording(on)
    }

    fun chooseRecordingVolume(v: RecorderManager.Volume) {
        recordingDir = v.dir.path
        prefs.setRecordingDir(v.dir.path)
    }

    /**
     * The chosen recording volume, or null when there is none. Falls back to the first
     * available volume when the saved one isn't listed.
     */
    fun recordingVolume(): RecorderManager.Volume? {
        val vols = RecorderManager.volumes()
        return vols.find { it.dir.path == recordingDir } ?: vols.firstOrNull()
    }

    /** A line showing where recordings are saved and the space left there. */
    fun recordingStorageLine(): String {
        val v = recordingVolume() ?: return "No storage available"
        // Whole hours only, by integer division: 10 GB free gives 3 h.
        val hours = (v.freeBytes / (3L * 1024 * 1024 * 1024)) // ≈3 GB per recorded hour (HD)
        val gb = v.freeBytes / (1024.0 * 1024 * 1024)
        return "${v.label}: %.1f GB free (about ${hours} h of HD)".format(gb)
    }

    private fun limitFor(subId: String?): Int {
        // A null subId means the active subscription. With none active, the key is "", which falls
        // back to 1 unless an entry exists for it.
        val key = subId ?: activeSubscription?.id ?: ""
        return connectionLimits[key] ?: 1
    }

    private fun subOfUid(uid: String): String? = uid.substringBefore(':').takeIf { it.isNotEmpty() }

    fun recordingFor(channel: Channel): RecordingInfo? =
        RecorderManager.recordings.firstOrNull { it.active && it.channel == channelLabel(channel) }

    fun startRecording(channel: Channel, title: String, endAt: Long) {
        val vol = recordingVolume()
        if (vol == null) {
            flash = "No storage available for recordings."
            return
        }
        // At least 500 MB must be free to start.
        val need = 500L * 1024 * 1024
        if (vol.freeBytes < need) {
            flash = "Not enough free space to record (${vol.label})."
            return
        }
        // When the live stream is on the same one-connection subscription: watch from the recording
        // if it records that very stream, otherwise prefer sources from other subscriptions.
        var usedOnReplace = false
        var ordered = sourcesFor(channel)
        val liveUid = live.currentStreamId
        // The live stream's subscription is the part of its uid before the first ':'. An empty
        // prefix gives null, which matches a channel whose subId is null (the active
        // subscription).
        if (liveUid != null && subOfUid(liveUid) == channel.subId && limitFor(channel.subId) <= 1) {
            val coveringSame = ordered.any { it.uid == liveUid }
            if (coveringSame) {
                usedOnReplace = true
            } else {
                val others = ordered.filter { it.subId != channel.subId }
                if (others.isNotEmpty()) {
                    // Sources from the channel's own subscription are kept but moved last, so they
                    // are tried only after the others.
                    ordered = others + ordered.filter { it.subId == channel.subId }
                } else {
                    flash = "${subscriptionName(channel.subId)} allows 1 connection: changing channel may interrupt this recording."
                }
            }
        }

        // Sources with no client or no stream URL are dropped, so the recorder may get fewer
        // sources than sourcesFor returned, or none.
        val resolvedSources = ordered.mapNotNull { c ->
            val cl = clientFor(c.subId) ?: return@mapNotNull null
            val url = cl.streamUrl(c, "ts") ?: return@mapNotNull null
            // The label is the subscription name, followed by a space and the quality only when
            // there is one.
            RecSource(url, agentFor(c.subId), "${subscriptionName(c.subId)}${ChannelNames.quality(c.name).let { if (it.isNotEmpty()) " $it" else "" }}", c.subId)
        }
        // Live playback stops before the recorder starts, so the one allowed connection is free
        // when the recording opens it.
        if (usedOnReplace) live.stop()
        val id = RecorderManager.start(title, channelLabel(channel), resolvedSources, endAt, vol)
        if (usedOnReplace) {
            playRecording(id, tail = true)
            flash = "Recording. You're now watching from the recording, so it uses just one connection."
        } else if (flash == null) {
            flash = "Recording $title until ${SimpleDateFormat("HH:mm", Locale.UK).format(Date(endAt))}"
        }
    }

    fun playRecording(id: String, tail: Boolean) {
        playingRecordingId = id
        playingRecordingTail = tail
        live.stop()
        screen = Screen.RecordingPlayer
    }

    /** Returns a warning if watching this channel may contend with a recording on a 1-connection subscription. */
    fun recordingConflict(channel: Channel): String? {
        if (RecorderManager.activeCount() == 0) return null
        val limit = limitFor(channel.subId)
        if (limit > 1) return null
        // Only the first active recording is compared with the channel.
        val rec = RecorderManager.recordings.firstOrNull { it.active } ?: return null
        val same = rec.channel == channelLabel(channel)
        if (same) return null
        val sub = subscriptionName(channel.subId)
        return "Recording ${rec.title}: $sub allows 1 connection, so the recording may switch to a backup or pause."
    }

    private val subtitlesOnState = mutableStateOf(prefs.getSubtitles())
    private var subtitlesOn: Boolean
        get() = subtitlesOnState.value
        set(value) { subtitlesOnState.value = value }

    private var subtitleLang: String? = prefs.getSubtitleLanguage()

    /** Whether subtitles are on. */
    val subtitlesEnabled: Boolean get() = subtitlesOn

    /**
     * Saves the subtitle preference: on + language, or off. It is applied to a player by
     * applySubtitlePrefs.
     */
    fun setSubtitlePref(on: Boolean, language: String?) {
        subtitlesOn = on
        prefs.setSubtitles(on)
        // An empty language or "und" (undetermined) keeps the previous language. Turning subtitles
        // off keeps the stored language for next time.
        if (on && !language.isNullOrBlank() && language != "und") {
            subtitleLang = language
            prefs.setSubtitleLanguage(language)
        }
    }

    /** Apply the saved subtitle preference to a player. */
    fun applySubtitlePrefs(player: Player) {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT) // always: don't let a stale override persist
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesOn)
            .setPreferredTextLanguage(subtitleLang ?: "en")
            .setSelectUndeterminedTextLanguage(true)
            .build()
    }

    /**
     * Only a stored true turns backups on.
     */
    private val useBackupsState = mutableStateOf(prefs.getUseBackups() == true)
    var useBackups: Boolean
        get() = useBackupsState.value
        private set(value) { useBackupsState.value = value }

    fun turnBackups(on: Boolean) {
        useBackups = on
        prefs.setUseBackups(on)
        if (on) loadBackups()
    }

    // ---- subscription labels and per-source client/agent ----

    fun subscriptionName(subId: String?): String =
        subscriptions.firstOrNull { it.id == subId }?.name ?: activeSubscription?.name ?: ""

    fun clientFor(subId: String?): XtreamClient? =
        if (subId == null) client else backupClients[subId]

    fun agentFor(subId: String?): String {
        val id = subId ?: activeSubscription?.id
        return subscriptions.firstOrNull { it.id == id }?.userAgent ?: UserAgents.current
    }

    /** Loads the other subscriptions as backups in the background. */
    fun loadBackups() {
        // With backups off, existing backups are kept in memory; backupChannels returns nothing
        // for them.
        if (!useBackups) return
        val active = activeSubscription?.id
        val others = subscriptions.filter { it.id != active }
        // Drop backups whose subscription is no longer present.
        backups.keys.filter { id -> others.none { it.id == id } }.forEach { id ->
            backups.remove(id)
            backupClients.remove(id)
        }
        if (others.isEmpty()) return
        // Any earlier fetch is cancelled so two fetches never fill the backups at once.
        backupJob?.cancel()
        backupJob = viewModelScope.launch { fetchBackups(others) }
    }

    private fun backupChannels(): List<Channel> = if (!useBackups) emptyList() else backups.values.flatMap { it.channels }

    private val playlistState = mutableStateOf<List<Channel>>(emptyList())
    var playlist: List<Channel>
        get() = playlistState.value
        private set(value) { playlistState.value = value }

    private val playingIndexState = mutableIntStateOf(-1)
    var playingIndex: Int
        get() = playingIndexState.intValue
        private set(value) { playingIndexState.intValue = value }

    private val hiddenCategoriesState = mutableStateOf(prefs.getHiddenCategories())
    var hiddenCategories: Set<String>
        get() = hiddenCategoriesState.value
        private set(value) { hiddenCategoriesState.value = value }

    private val shownChannelsState = derivedStateOf {
        val q = searchQuery.trim().lowercase()
        val hidden = hiddenCategories
        val base = channels.filter { c ->
            (c.categoryId == null || !hidden.contains(c.categoryId)) &&
                (q.isEmpty() || c.name.lowercase().contains(q))
        }
        // Sorting happens before merge, and merge keeps first-seen group order, so merged rows
        // stay sorted.
        merge(if (settingsSortByChannelName) base.sortedBy { ChannelNames.clean(it.name).lowercase() } else base)
    }
    val shownChannels: List<Channel> get() = shownChannelsState.value

    private val mergeQualitiesState = mutableStateOf(prefs.getMergeQualities())
    var mergeQualities: Boolean
        get() = mergeQualitiesState.value
        private set(value) { mergeQualitiesState.value = value }

    fun setMergeQualitiesEnabled(on: Boolean) {
        mergeQualities = on
        prefs.setMergeQualities(on)
    }

    /**
     * Merge channels with the same name key (per subscription) into ONE row, keeping the variant
     * with the best SportMatcher.channelScore for your favourites, shown under its cleaned name
     * with the lowest channel number of the group. When merging is off, the list passes through
     * unchanged.
     */
    fun merge(list: List<Channel>): List<Channel> {
        if (!mergeQualities) return list
        val favs = favourites
        val grouped = LinkedHashMap<String, MutableList<Channel>>()
        list.forEach { c ->
            // key by subscription too: the same channel from two subscriptions stays separate
            val base = ChannelNames.key(c.name)
            // A channel whose name key is empty is keyed by its streamId, so unnamed channels
            // never fold into one row. With subId null and key "x", the key is "|x".
            val key = "${c.subId ?: ""}|${base.ifEmpty { c.streamId }}"
            grouped.getOrPut(key) { mutableListOf() }.add(c)
        }
        return grouped.values.map { group ->
            val best = group.maxByOrNull { SportMatcher.channelScore(it, favs) }!!
            // cleaned name for display; lowest channel number of the group
            best.copy(name = ChannelNames.clean(best.name), num = group.minOf { it.num })
        }
    }

    /** The name a row shows for a channel: cleaned when merging is on, raw otherwise. */
    fun channelLabel(channel: Channel): String = if (mergeQualities) ChannelNames.clean(channel.name) else channel.name

    private val visibleChannelsState = derivedStateOf { shownChannels }
    val visibleChannels: List<Channel> get() = visibleChannelsState.value

    val allCategories: List<Category>
        get() = orderedCategories
}
