package com.fenvavio.tv

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.data.Subscription
import com.fenvavio.tv.data.UserAgents
import com.fenvavio.tv.data.WatchEntry
import com.fenvavio.tv.data.XtreamClient
import com.fenvavio.tv.player.LivePlayback
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {

    internal val prefs = Prefs(app)

    internal var client: XtreamClient? = null

    // ---- Epg -------------------------------------------------------------

    /** Short EPG per channel uid, loaded lazily. Compose-observable
     *  so cells recompose as programme data arrives. */
    val epg: SnapshotStateMap<String, List<EpgEntry>> = mutableStateMapOf()
    private val epgLoading = mutableSetOf<String>()

    fun loadEpg(channel: Channel, force: Boolean = false) {
        if (!force && programmesFor(channel).isNotEmpty()) return
        val uid = channel.uid
        // An existing key, even one holding an empty list, counts as fetched, and the in-flight
        // set stops a second request for the same uid while one is pending.
        if (!force && (epg.containsKey(uid) || uid in epgLoading)) return
        val client = clientFor(channel.subId) ?: return
        // Marked before the launch so a repeat call made before the fetch finishes returns early.
        epgLoading += uid
        viewModelScope.launch {
            try {
                epg[uid] = client.shortEpg(channel.streamId)
            } catch (e: Exception) {
                // A failed fetch just leaves the channel without programmes.
            } finally {
                // Cleared even on failure; since a failed fetch stores no key, the next call will
                // retry.
                epgLoading -= uid
            }
        }
    }

    private var guideJob: Job? = null
    private var guideLoadedAt = 0L

    val watchlist = Watchlist(prefs)
    private val library = Library(prefs)
    private val live = LivePlayback(app).also { it.onStartError = { msg -> error = msg } }

    private var returnScreen: Screen? = null
    /** Screen to go back to when leaving Receive setup. */
    private var receiveFrom: Screen? = null

    /** Main menu screens and the keys under which the last one is remembered. */
    val mainScreens: Map<Screen, String>

    var menuHidden by mutableStateOf<Set<String>>(emptySet())
        private set

    var menuOrder by mutableStateOf<List<String>>(emptyList())
        private set

    fun updateActive(userAgent: String? = null, streamFormat: String? = null) {
        val active = activeSubscription ?: return
        val updated = active.copy(
            userAgent = userAgent?.trim()?.ifBlank { null } ?: active.userAgent,
            streamFormat = streamFormat ?: active.streamFormat,
        )
        persist(updated)
        activeSubscription = updated
        UserAgents.current = updated.userAgent
    }

    /** Replaces the stored subscription with the same id, or appends it. */
    internal fun persist(sub: Subscription) {
        subscriptions = if (subscriptions.any { it.id == sub.id }) {
            subscriptions.map { if (it.id == sub.id) sub else it }
        } else {
            subscriptions + sub
        }
        prefs.subscriptions = subscriptions
        if (sub.id != activeSubscription?.id) loadBackups()
    }

    internal fun clearSession() {
        client = null
        allChannels = emptyList()
        categories = emptyList()
        epg.clear()
        guideJob?.cancel()
        guide = emptyMap()
        guideStatus = null
        library.reset()
        live.stop()
        guideLoadedAt = 0L
        playlist = emptyList()
        lastFocusedChannelId = null
    }

    private fun connect(sub: Subscription, saveOnSuccess: Boolean = false, attempts: Int = 1) {
        error = null
        // Captured before the screen switches to Loading; wasConnected picks Settings or Login as
        // the fallback if every attempt fails.
        val previous = activeSubscription
        val wasConnected = client != null
        screen = Screen.Loading
        viewModelScope.launch {
            var lastError: Throwable? = null
            // With attempts at zero nothing is tried, lastError stays null and error is cleared.
            repeat(attempts) {
                val attempt = runCatching { XtreamClient(sub).also { it.authenticate() } }
                val connected = attempt.getOrNull()
                if (connected != null) {
                    // Cached session data is dropped only when switching to a different
                    // subscription; reconnecting the same id keeps it.
                    if (previous?.id != sub.id) clearSession()
                    client = connected
                    activeSubscription = sub
                    if (saveOnSuccess) persist(sub)
                    screen = Screen.Categories
                    return@launch
                }
                lastError = attempt.exceptionOrNull()
            }
            error = lastError?.message
            screen = if (wasConnected) Screen.Settings else Screen.Login
        }
    }

    fun selectCategory(id: String, fromFocus: Boolean = false) {
        if (isLocked(id)) {
            // Merely focusing a locked category doesn't prompt for the PIN.
            if (!fromFocus) {
                askPin("Enter your PIN to open this category") { selectedCategoryId = id }
            }
            return
        }
        selectedCategoryId = id
    }

    /**
     * Ids starting with "__" are virtual categories, not provider category ids.
     */
    fun channelCount(categoryId: String): Int = when (categoryId) {
        "__fav" -> favourites.size
        "__all" -> shownChannels.size
        "__catchup" -> catchupChannels.size
        else -> allChannels.count { it.categoryId == categoryId }
    }

    fun isFavourite(channel: Channel): Boolean = channel.streamId in favourites

    fun toggleFavourite(channel: Channel) {
        favourites = if (isFavourite(channel)) favourites - channel.streamId else favourites + channel.streamId
        // Stored under the active subscription's id. Without one, the change lives only in memory.
        activeSubscription?.let { prefs.setFavourites(it.id, favourites) }
    }

    fun toggleStreamFormat() {
        // Any format other than "ts", including null, switches to "ts".
        updateActive(streamFormat = if (streamFormat == "ts") "m3u8" else "ts")
    }

    fun navigate(to: Screen) {
        // Unless unlocked, kids mode puts these screens behind the PIN, and on success goes on to
        // the requested screen.
        if (kidsMode && !unlocked && (to == Screen.Settings ||
                to == Screen.Categories ||
                to == Screen.EditSubscription ||
                to == Screen.SendSetup ||
                to == Screen.ReceiveSetup)
        ) {
            askPin("Kids mode is on. Enter your PIN to open Settings") { screen = to }
            return
        }
        // Going back to a main screen locks kids mode again.
        if (kidsMode && to in mainScreens) unlocked = false
        screen = to
        if (to in mainScreens) prefs.lastScreen = mainScreens.getValue(to)
    }

    fun openReceive() {
        receiveFrom = screen
        screen = Screen.ReceiveSetup
    }

    fun leaveReceive() {
        screen = if (subscriptions.isEmpty()) {
            Screen.Login
        } else {
            // Falls back to Settings when the remembered screen is missing or is ReceiveSetup
            // itself.
            receiveFrom?.takeIf { it != Screen.ReceiveSetup } ?: Screen.Settings
        }
    }

    fun refreshWatchlist() {
        viewModelScope.launch {
            runCatching { watchlist.refresh(shownChannels, guide, favourites) }
        }
    }

    fun favouriteChannels(): List<Channel> =
        shownChannels.filter { it.streamId in favourites }.take(30)

    fun continueWatching(): List<WatchEntry> {
        // Read so observers refresh when the history changes.
        library.historyVersion
        // Entries within the last two minutes of their duration count as finished.
        val unfinished = library.history().filterNot { it.duration > 0L && it.position >= it.duration - 120_000 }
        if (!kidsMode) return unfinished.take(15)
        // In kids mode only titles in the shown lists stay. Films match on their own id, while
        // episodes match on their parent series id.
        val movieIds = library.shownMovies.map { library.historyId(it.subId, it.id) }.toSet()
        val seriesIds = library.shownSeries.map { library.historyId(it.subId, it.id) }.toSet()
        return unfinished.filter {
            if (it.kind == "movie") it.id in movieIds else seriesIds.contains(it.parentId)
        }.take(15)
    }

    fun resume(e: WatchEntry) {
        if (e.kind == "movie") {
            val item = library.movies.firstOrNull { library.historyId(it.subId, it.id) == e.id }
            if (item != null) {
                library.showMovie(item)
                returnScreen = screen
                navigate(Screen.MovieDetails)
                return
            }
            // The film isn't in the loaded list yet, so loading starts and the user has to try
            // again.
            library.loadMovies()
            flash = "Loading films\u2026 try again in a moment."
            return
        }
        val item = library.series.firstOrNull { library.historyId(it.subId, it.id) == e.parentId }
        if (item != null) {
            library.showSeries(item)
            returnScreen = screen
            navigate(Screen.SeriesDetails)
        } else {
            library.loadSeries()
            flash = "Loading series\u2026 try again in a moment."
        }
    }

}
