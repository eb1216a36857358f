package com.fenvavio.tv

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import com.fenvavio.tv.data.Episode
import com.fenvavio.tv.data.Playable
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.data.SeriesItem
import com.fenvavio.tv.data.UserAgents
import com.fenvavio.tv.data.VodItem
import com.fenvavio.tv.data.XtreamClient
import com.fenvavio.tv.download.DownloadItem
import com.fenvavio.tv.download.DownloadManager
import com.fenvavio.tv.player.LivePlayback
import java.util.Calendar

// This part of the AppViewModel class covers kids-mode time limits and bedtime, the
// clock and offline state, and download folders, queueing and playback. The other
// parts declare the members listed below, which this part uses:
//   var screen: Screen
//   val activeSubscription: Subscription?
//   var pinRequest: PinRequest?
//   val kidsMode: Boolean
//   val kidsBedtime: Int
//   val kidsLimit: Int
//   var kidsStop: String? (private set)
//   fun today(): String
//   var flash: String
//   fun limitFor(subId: String?): Int
//   val previewEnabled: Boolean
//   fun connect(subscription: Subscription, <Boolean with a default>, retries: Int)
//   fun playVod(p: Playable)
//   class PinRequest
class AppViewModel(application: Application) : AndroidViewModel(application) {

    internal lateinit var prefs: Prefs
    private lateinit var library: Library
    internal var client: XtreamClient? = null
    private var kidsExtendedUntil = 0L
    private lateinit var live: LivePlayback

    // Compose reads these reactive mirrors of the settings.
    private lateinit var clockModeState: MutableState<String>
    private lateinit var offlineState: MutableState<Boolean>
    private lateinit var downloadWifiOnlyState: MutableState<Boolean>
    private lateinit var downloadFolderPrefState: MutableState<String?>
    private lateinit var recordingEnabledState: MutableState<Boolean>

    /** Minutes of playback counted today in kids mode. */
    fun kidsWatchedToday(): Long {
        val parts = prefs.kidsUsed.split(':')
        val day = parts.getOrNull(0)
        val ms = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        return (if (day == today()) ms else 0L) / 60_000L
    }

    private fun addKidsWatching(ms: Long) {
        val parts = prefs.kidsUsed.split(':')
        val day = parts.getOrNull(0)
        val prior = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        prefs.kidsUsed = today() + ":" + ((if (day == today()) prior else 0L) + ms)
    }

    /** True from the bedtime minute onwards, and before 6am. */
    private fun inBedtime(): Boolean {
        if (kidsBedtime < 0) return false
        val cal = Calendar.getInstance()
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return now >= kidsBedtime || now < 6 * 60
    }

    /** Account the time just played and stop if the kids budget is spent. */
    private fun kidsTick(ms: Long) {
        if (!kidsMode) { kidsStop = null; return }
        val watching = screen == Screen.Player || screen == Screen.VodPlayer
                || screen == Screen.Catchup || screen == Screen.RecordingPlayer
        if (watching && kidsStop == null) addKidsWatching(ms)
        val extended = System.currentTimeMillis() < kidsExtendedUntil
        val reason = when {
            extended -> null
            inBedtime() -> "It's bedtime. TV is finished for today."
            kidsLimit > 0 && kidsWatchedToday() >= kidsLimit -> "That's all the TV for today."
            else -> null
        }
        if (reason != null && kidsStop == null) {
            kidsStop = reason
            live.stop()
            if (watching) screen = Screen.Home
        } else if (reason == null) {
            kidsStop = null
        }
    }

    /** PIN-gated extra hour of viewing. */
    fun kidsOneMoreHour() {
        pinRequest = PinRequest("Enter your PIN to allow another hour") { entered ->
            if (entered == prefs.pin) {
                pinRequest = null
                kidsExtendedUntil = System.currentTimeMillis() + 60 * 60_000L
                kidsStop = null
            } else flash = "Wrong PIN."
        }
    }

    var clockMode: String
        get() = clockModeState.value
        private set(value) { clockModeState.value = value }

    fun chooseClock(mode: String) {
        clockMode = mode
        prefs.clock = mode
    }

    var offline: Boolean
        get() = offlineState.value
        internal set(value) { offlineState.value = value }
    fun isOnline(): Boolean = client != null

    /** Downloads wait for Wi-Fi unless the user turned that off. */
    var downloadWifiOnly: Boolean
        get() = downloadWifiOnlyState.value
        private set(value) { downloadWifiOnlyState.value = value }

    fun turnDownloadWifiOnly(on: Boolean) {
        downloadWifiOnly = on
        prefs.downloadWifiOnly = on
        DownloadManager.setWifiOnly(on)
        DownloadManager.kick()
    }

    /** Where downloads go: a volume dir path, or a content:// folder URI. */
    var downloadFolderPref: String?
        get() = downloadFolderPrefState.value
        private set(value) { downloadFolderPrefState.value = value }

    /** Effective folder: the stored SAF folder while its write grant stands, else
     *  the stored volume dir, else the first available volume. */
    fun downloadFolder(): String? {
        val volumes = DownloadManager.volumes()
        val stored = downloadFolderPref
        if (stored != null && stored.startsWith("content://")) {
            val persisted = getApplication<Application>().contentResolver
                .persistedUriPermissions
            if (persisted.any { it.uri.toString() == stored && it.isWritePermission }) {
                return stored
            }
        }
        val volume = volumes.firstOrNull { it.dir.path == stored }
            ?: volumes.firstOrNull()
        return volume?.dir?.path
    }

    fun setDownloadFolder(value: String) {
        downloadFolderPref = value
        prefs.downloadFolder = value
    }

    /** Take up the SAF folder the picker granted. */
    fun pickedDownloadFolder(uri: Uri) {
        runCatching {
            getApplication<Application>().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
            setDownloadFolder(uri.toString())
        }.onFailure { flash = "Couldn't use that folder." }
    }

    fun downloadLocationLabel(): String {
        val folder = downloadFolder() ?: return "No storage available"
        if (folder.startsWith("content://")) {
            return "Folder: ${DownloadManager.folderName(folder)}"
        }
        val volume = DownloadManager.volumes().firstOrNull { it.dir.path == folder }
        val label = volume?.label ?: "This device"
        val total = if (volume != null) "".format(volume.freeBytes / 1073741824.0) else ""
        return "$label$total"
    }

    private fun queueDownload(
        p: Playable,
        subId: String?,
        season: Int,
        episode: Int,
        filename: String,
    ): Boolean {
        val folder = downloadFolder()
        if (folder == null) {
            flash = "No storage available for downloads."
            return false
        }
        if (DownloadManager.find(p.id) != null) return false
        DownloadManager.add(
            DownloadItem(
                java.lang.Long.toString(System.nanoTime(), 36),
                p.kind,
                p.id,
                p.parentId,
                p.title,
                p.subtitle,
                p.image,
                season,
                episode,
                p.url,
                // Falls back to the app's current user agent.
                p.userAgent ?: UserAgents.current,
                subId ?: activeSubscription?.id,
                filename + "." + p.url.substringAfterLast('.', "mkv").take(5),
                "",
                0L,
                0L,
                "queued",
                "",
                0L,
                0L,
                0L,
            ),
            folder,
        )
        return true
    }

    fun downloadMovie(item: VodItem) {
        val p = library.moviePlayable(item, true) ?: return
        val year = library.movieInfo?.takeIf { library.openMovie?.id == item.id }?.year?.take(4)
            ?.takeIf { it.length == 4 } ?: ""
        if (queueDownload(p, item.subId, 0, 0, item.name + if (year.isEmpty()) "" else " ($year)")) {
            flash = "Downloading " + item.name + if (downloadWifiOnly) "" else ""
        }
    }

    fun downloadEpisodes(show: SeriesItem, episodes: List<Episode>, indices: List<Int>) {
        var queued = 0
        for (idx in indices) {
            val ep = episodes.getOrNull(idx) ?: continue
            val p = library.episodePlayable(show, episodes, idx, true)
                ?.copy(queue = emptyList()) ?: continue
            val name = "".format(show.name, ep.season, ep.num) +
                (ep.title.takeIf { it.isNotBlank() && !it.contains(show.name, true) }
                    ?.let { " - $it" } ?: "")
            if (queueDownload(p, show.subId, ep.season, ep.num, name)) queued++
        }
        flash = when (queued) {
            0 -> "Already in Downloads."
            1 -> "Added 1 episode to Downloads"
            else -> "Added $queued episodes to Downloads"
        }
    }

    /** A Playable for the downloaded file. */
    private fun playDownloadPlayable(item: DownloadItem, importance: Long): Playable =
        Playable(
            item.kind,
            item.historyId,
            item.title,
            item.subtitle,
            item.playUri,
            item.image,
            item.parentId,
            importance,
            downloadId = item.id,
        )

    fun playDownload(d: DownloadItem) {
        val resume = (if (isOnline()) library.resumePoint(d.kind, d.historyId)?.position else null)
            ?: if (d.duration > 0 && d.position < d.duration - 120_000) d.position else 0L
        val queue = if (d.kind == "episode") {
            DownloadManager.items
                .filter {
                    it.status == "done" && it.parentId == d.parentId &&
                        (it.season > d.season || (it.season == d.season && it.episode > d.episode))
                }
                .sortedWith(compareBy({ it.season }, { it.episode }))
                .map { playDownloadPlayable(it, 0) }
        } else emptyList()
        playVod(playDownloadPlayable(d, resume).copy(queue = queue))
    }

    // ── Offline ────────────────────────────────────────────────────────────
    /** Leave offline mode: reconnect the active subscription, or go to login. */
    fun goOnline() {
        offline = false
        val sub = activeSubscription
        if (sub != null) connect(sub, retries = 2) else screen = Screen.Login
    }

    /** Holds the active subscription's downloads while this screen streams from a
     *  provider with a single connection; releases the hold otherwise. */
    private fun holdDownloadsFor(s: Screen) {
        val playing = s == Screen.Player || s == Screen.Catchup ||
            (s == Screen.VodPlayer && library.playing?.downloadId == null) ||
            // Live and Guide stream a preview when it's enabled.
            (previewEnabled && (s == Screen.Live || s == Screen.Guide))
        val sub = activeSubscription?.id
        val watching = playing && sub != null && limitFor(null) <= 1
        val holdSub = if (watching) sub else null
        if (holdSub != null && DownloadManager.holdSub != holdSub) {
            if (DownloadManager.items.any { it.status == "downloading" && it.subId == holdSub }) {
                flash = "Downloads paused while you watch (1 connection). They carry on afterwards."
            }
            DownloadManager.hold(holdSub)
        } else DownloadManager.hold(holdSub)
    }

    var recordingEnabled: Boolean
        get() = recordingEnabledState.value
        private set(value) { recordingEnabledState.value = value }
}
