package com.fenvavio.tv

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgRepository
import com.fenvavio.tv.data.Playable
import com.fenvavio.tv.data.SeriesItem
import com.fenvavio.tv.data.VodItem
import com.fenvavio.tv.data.XtreamClient
import com.fenvavio.tv.download.DownloadItem
import com.fenvavio.tv.download.DownloadManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Holds the app's UI state: navigation, playback and the TV guide. */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    var client: XtreamClient? = null
    private val epgRepository = EpgRepository()
    private val library: Library

    private var returnScreen: Screen = Screen.Live

    private var previousIndex: Int? = null

    private var guideLoadedAt = 0L
    private var guideJob: Job? = null

    /**
     * Loads the TV guide for the EPG ids of all channels with the current client.
     * Does nothing without a client or while a load is still running.
     */
    fun loadGuide(force: Boolean) {
        val client = client ?: return
        // A running load is never restarted, even when force is true.
        if (guideJob?.isActive == true) return
        if (client.isPlaylist && client.xmltvUrl().isBlank()) {
            guideStatus = "This playlist has no TV guide. You can add a guide (XMLTV) address in " +
                "Settings → Subscriptions → edit."
            return
        }

        // Stamped when the load starts, so a failed load still counts as loaded.
        guideLoadedAt = System.currentTimeMillis()
        // Ids are trimmed, lowercased and deduplicated, so " BBC1.uk " and "bbc1.uk" become one
        // id; channels without an EPG id are left out.
        val ids = allChannels.mapNotNull { it.epgId?.trim()?.lowercase()?.takeIf(String::isNotEmpty) }.toHashSet()
        guideJob = viewModelScope.launch {
            try {
                val subId = activeSubscription?.id ?: "none"
                val data = epgRepository.load(client, subId, ids, force) { status -> guideStatus = status }
                guide = data
                refreshWatchlist()
                guideStatus = if (data.isEmpty()) {
                    "Your provider's guide had no listings for these channels."
                } else null
            } catch (e: Exception) {
                // On failure the previous guide stays in place; only the status changes.
                guideStatus = "Couldn't load the TV guide (${e.message ?: "unknown error"})."
            }
        }
    }

    /** Plays a movie or episode, using a finished download of it when there is one. */
    fun playVod(p: Playable) {
        // An item that already carries a download id is played as given; only finished downloads
        // replace the stream.
        val item: DownloadItem? = if (p.downloadId == null) {
            DownloadManager.find(p.id)?.takeIf { it.status == "done" }
        } else null
        library.playing = if (item != null) p.copy(url = item.playUri, downloadId = item.id) else p
        returnScreen = screen
        screen = Screen.VodPlayer
    }

    fun play(channel: Channel, from: Screen = Screen.Live) {
        returnScreen = from
        // The narrowest list holding the channel is picked, so zapping stays within the list it
        // was chosen from.
        playlist = when {
            visibleChannels.any { it.uid == channel.uid } -> visibleChannels
            shownChannels.any { it.uid == channel.uid } -> shownChannels
            allChannels.any { it.uid == channel.uid } -> allChannels
            else -> listOf(channel)
        }
        playingIndex = playlist.indexOfFirst { it.uid == channel.uid }.coerceAtLeast(0)
        // A fresh start has no previous channel, so lastChannel does nothing until the first zap
        // or playAt.
        previousIndex = null
        lastFocusedChannelId = channel.streamId
        screen = Screen.Player
    }

    fun zap(delta: Int) {
        if (playlist.isEmpty()) return
        previousIndex = playingIndex
        // mod keeps the index in range and wraps both ways: with 10 channels, index 0 and delta -1
        // give 9, where % would give -1.
        playingIndex = (playingIndex + delta).mod(playlist.size)
        lastFocusedChannelId = currentChannel?.streamId
    }

    /** Switches to the playlist entry at [index]; an index out of range or the current one is ignored. */
    fun playAt(index: Int) {
        if (index !in playlist.indices || index == playingIndex) return
        previousIndex = playingIndex
        playingIndex = index
        lastFocusedChannelId = currentChannel?.streamId
    }

    fun lastChannel() {
        // Swaps current and previous, so calling it twice returns to the same channel.
        previousIndex?.let {
            previousIndex = playingIndex
            playingIndex = it
            lastFocusedChannelId = currentChannel?.streamId
        }
    }

    fun streamUrl(channel: Channel): String? {
        // The channel's own subscription format wins; the app-wide format is the fallback.
        val format = subscriptions.firstOrNull { it.id == channel.subId }?.streamFormat ?: streamFormat
        return clientFor(channel.subId)?.streamUrl(channel, format)
    }

    fun closePlayer() {
        screen = returnScreen
    }

    /** Content loaded for a backup subscription, with its load status. */
    data class BackupSub(
        val channels: List<Channel> = emptyList(),
        val movies: List<VodItem> = emptyList(),
        val series: List<SeriesItem> = emptyList(),
        val status: String = "Loading…",
    )

    /** A request to play a past programme of a channel from [from], returning to [returnTo] afterwards. */
    data class CatchupRequest(
        val channel: Channel,
        val title: String,
        val progStart: Long,
        val progEnd: Long,
        val from: Long,
        val returnTo: Screen,
    )

    data class PinRequest(val title: String, val newPin: Boolean = false, val onDone: (String) -> Unit)

}
