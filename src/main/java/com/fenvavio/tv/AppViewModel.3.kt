package com.fenvavio.tv

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvavio.tv.data.Category
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry
import com.fenvavio.tv.data.EpgRepository
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.data.Subscription
import com.fenvavio.tv.data.XtreamClient
import com.fenvavio.tv.download.DownloadManager
import com.fenvavio.tv.player.LivePlayback
import com.fenvavio.tv.record.RecorderManager
import com.fenvavio.tv.ui.Palette
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.text.Regex

class AppViewModel(app: Application) : AndroidViewModel(app) {

    val prefs = Prefs(app)

    // Navigation + state
    var screen by mutableStateOf<Screen>(Screen.Login)
    var error by mutableStateOf<String?>(null)
    var loadingMessage by mutableStateOf("")

    // Catalogue
    private var client: XtreamClient? = null

    var categories by mutableStateOf<List<Category>>(emptyList())
    var allChannels by mutableStateOf<List<Channel>>(emptyList())
    var selectedCategoryId by mutableStateOf(CAT_ALL) // sentinel

    /**  Saved connections + which one is currently loaded. */
    var subscriptions by mutableStateOf(prefs.subscriptions)
    var activeSubscription by mutableStateOf(prefs.active)

    /** The subscription being edited, if any. */
    var editingSubscription by mutableStateOf<Subscription?>(null)

    /** Favourite channel ids, persisted per connection. */
    var favourites by mutableStateOf(
        activeSubscription?.let { prefs.favourites(it.id) } ?: emptySet(),
    )

    /** Last-focused channel id. */
    var lastFocusedChannelId by mutableStateOf<String?>(null)

    private val epg = mutableStateMapOf<String, List<EpgEntry>>()
    private val epgLoading = mutableSetOf<String>()

    /** Whole-guide data. */
    var guide by mutableStateOf<Map<String, List<EpgEntry>>>(emptyMap())

    /** Last guide fetch status. */
    var guideStatus by mutableStateOf<String?>(null)

    val epgRepository = EpgRepository(app)
    val watchlist = Watchlist(app, viewModelScope)
    val updater = Updater(app, viewModelScope)
    /**
     * These lambdas run at call time, so they see the subscription active then.
     */
    val library = Library(app, viewModelScope,
        { sub -> clientFor(sub) },
        { sub -> agentFor(sub) },
        { activeSubscription?.id ?: "none" },
    )
    val backups = mutableStateMapOf<String, BackupSub>()
    private val backupClients = HashMap<String, XtreamClient>()

    var textScale by mutableStateOf(prefs.textScale)
    var highContrast by mutableStateOf(prefs.highContrast)
    var accent by mutableStateOf(prefs.accent)
    var guideRows by mutableStateOf(prefs.guideRows)
    var okAction by mutableStateOf(prefs.okAction)
    /** Selected Settings tab. */
    var settingsTab by mutableStateOf(0)
    init {
        // Palette is shared UI state, seeded from prefs here so colours match the saved settings
        // before any change.
        Palette.highContrast = prefs.highContrast
        Palette.accentArgb = prefs.accent
    }

    /** Parental controls. */
    var pinSet by mutableStateOf(prefs.pin != null)
    var lockAdult by mutableStateOf(prefs.lockAdult)
    var lockedCategories by mutableStateOf(
        activeSubscription?.let { prefs.locked(it.id) } ?: emptySet(),
    )
    /**
     * Starts locked for every new view model, so the PIN must be entered again.
     */
    var unlocked by mutableStateOf(false)

    /** Pending PIN prompt, if any. */
    var pinRequest by mutableStateOf<String?>(null)

    /** Kid-mode storage. */
    var kidsMode by mutableStateOf(prefs.kidsMode)
    var kidsLive by mutableStateOf<Set<String>>(emptySet())
    var kidsMovies by mutableStateOf<Set<String>>(emptySet())
    var kidsSeries by mutableStateOf<Set<String>>(emptySet())

    private val adultWords =
        Regex("(?i)(\\badult|xxx|\\b18\\+|\\bporn|\\bfor adults)")

    var kidsBedtime by mutableStateOf(prefs.kidsBedtime)
    var kidsLimit by mutableStateOf(prefs.kidsLimit)
    var kidsSimpleHome by mutableStateOf(prefs.kidsSimpleHome)
    var kidsStop by mutableStateOf<Long?>(null)
    /**
     * "kid" and "kids" must be whole words, while terms such as "child" and "cartoon" match inside
     * longer words too.
     */
    private val kidsWords =
        Regex("(?i)(\\bkids?\\b|child|cartoon|\\btoons?\\b|junior|\\bjnr\\b|cbbc|cbeebies|nick ?jr|nickelodeon|disney|pixar|\\bbaby|pre-?school|tiny ?pop|pop ?max|boomerang|\\bkix\\b)")
    init {
        loadKids()
        // Ticks the kid-mode timers every 30 seconds.
        viewModelScope.launch {
            while (true) {
                // The 30,000 ms passed to kidsTick equals the delay, so the timers advance by the
                // real wait. A failing tick doesn't stop the loop.
                delay(30_000); runCatching { kidsTick(30_000) }
            }
        }
    }

    /** Clock display mode. */
    var clockMode by mutableStateOf(prefs.clock)

    /** True when running from downloads without a network. */
    var offline by mutableStateOf(false)

    private val _lockDoc = "Channels in locked categories stay out of lists, search and Home until unlocked."

    init {
        DownloadManager.init(app)
        // DownloadManager keeps its own copy of the Wi-Fi-only flag, so a change to
        // downloadWifiOnly must also be written there.
        DownloadManager.wifiOnly = prefs.downloadWifiOnly
    }

    var downloadWifiOnly by mutableStateOf(prefs.downloadWifiOnly)
    var downloadFolderPref by mutableStateOf(prefs.downloadFolder)
    init {
        RecorderManager.init(app)
    }

    var recordingEnabled by mutableStateOf(prefs.recording)
    var recordingDir by mutableStateOf(prefs.recordingDir)
    var playingRecordingId by mutableStateOf<String?>(null)
    var flash by mutableStateOf<String?>(null)

    /** Cached connection limits. */
    private val connectionLimits = HashMap<String, Int>()

    /** Subtitles on/off and the preferred language. */
    var subtitlesOn by mutableStateOf(prefs.subtitles)
    private var subtitleLang = prefs.subtitleLanguage

    /** Whether backup subscriptions are used. */
    var useBackups by mutableStateOf(prefs.useBackups)
    var returnScreen: Screen = Screen.Live

    // Playback
    var playlist by mutableStateOf<List<Channel>>(emptyList())
    var playingIndex by mutableIntStateOf(0)

    // Derived
    /** Categories hidden from the channel lists. */
    var hiddenCategories by mutableStateOf<Set<String>>(emptySet())

    var mergeQualities by mutableStateOf(prefs.mergeQualities)

    /** Favourites bypass category hiding. */
    val shownChannels by derivedStateOf {
        val hidden = hiddenCategories
        var visible = if (hidden.isEmpty()) allChannels
        else allChannels.filter {
            // A channel drops out only when its category is hidden and it isn't a favourite.
            !(it.categoryId in hidden && it.streamId !in favourites)
        }
        if (kidsMode) {
            // Kid mode returns early. It shows only channels whose category is in kidsLive,
            // ignoring hidden categories and PIN locks, and a channel with no category never
            // appears.
            return@derivedStateOf allChannels.filter { it.categoryId != null && it.categoryId in kidsLive }
        }
        // Locked categories vanish entirely while the PIN is on and not entered.
        if (pinSet && !unlocked && (lockedCategories.isNotEmpty() || lockAdult)) {
            // A channel without a category is checked as category "".
            visible = visible.filter { channel -> !isLocked(channel.categoryId ?: "") }
        }
        visible
    }

    /** Channels of the selected category, merged. */
    val visibleChannels by derivedStateOf {
        when (selectedCategoryId) {
            CAT_CATCHUP -> merge(catchupChannels)
            CAT_ALL -> merge(shownChannels)
            // Favourites and single categories filter allChannels, not shownChannels.
            CAT_FAVOURITES -> merge(
                allChannels.filter { it.streamId in favourites },
            )
            else -> merge(
                allChannels.filter { it.categoryId == selectedCategoryId },
            )
        }
    }

    /** User-chosen category order as category ids. */
    var categoryOrder by mutableStateOf<List<String>>(emptyList())

    /** Subscribed categories in the user's order; unknown ids sink to the end. */
    val orderedCategories by derivedStateOf {
        val order = categoryOrder
        if (order.isEmpty()) {
            categories
        } else {
            // Listed ids rank by position. Other categories get order.size plus their own index,
            // so they follow in their original order. Example: order [b, a] and categories [a, b,
            // c] give ranks a=1, b=0, c=4, so the result is b, a, c.
            val rank = order.withIndex().associate { it.value to it.index }
            categories.withIndex()
                .sortedBy { rank[it.value.id] ?: (order.size + it.index) }
                .map { it.value }
        }
    }

    /** Every shown channel the provider says has catch-up. */
    val catchupChannels by derivedStateOf {
        shownChannels.filter { it.hasArchive }
    }

    /**
     * Favourites, All channels and, when any channel has an archive, Catch-up,
     * followed by the categories that aren't hidden, in the user's order.
     */
    val categoryList by derivedStateOf {
        val special = buildList {
            add(Category(CAT_FAVOURITES, "Favourites"))
            add(Category(CAT_ALL, "All channels"))
            // Catch-up is built from shownChannels, so archives in hidden or locked channels don't
            // make it appear.
            if (catchupChannels.isNotEmpty()) {
                add(Category(CAT_CATCHUP, "⟲ Catch-up"))
            }
        }

        // Only real categories are filtered by hiddenCategories. Favourites and All channels are
        // always listed.
        special + orderedCategories.filter { it.id !in hiddenCategories }
    }

    // ---- internals ----
    internal var guideLoadedAt = 0L

    init {
        // No network but finished downloads: start offline on Downloads.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Offline start needs both no active network and at least one finished download. Otherwise
        // a saved subscription is connected.
        if (cm.activeNetwork == null && DownloadManager.items.any { it.status == "done" }) {
            offline = true
            screen = Screen.Downloads
        } else {
            activeSubscription?.let { connect(it, retries = 4) }
        }
        updater.check(true)

        // Refresh the watchlist every minute.
        viewModelScope.launch {
            // The first refresh runs a minute after start, not at once.
            delay(60_000)
            while (true) {
                // Nothing refreshes until a client exists, for example while offline.
                if (client != null) {
                    // Re-fetch the guide every 6 h.
                    if (guideLoadedAt > 0 && System.currentTimeMillis() - guideLoadedAt > 6 * 60 * 60_000L) loadGuide(true)
                    // runCatching keeps one failed refresh from ending the loop. The loop stops
                    // when viewModelScope is cancelled.
                    runCatching { watchlist.refresh(shownChannels, guide, favourites) }
                }
                delay(60_000)
            }
        }
    }

    var searchQuery by mutableStateOf("")

    var liveRewind by mutableStateOf(prefs.liveRewind)

    val live = LivePlayback(app)
    var previewEnabled by mutableStateOf(prefs.preview)
    var stay50Hz by mutableStateOf(prefs.stay50Hz)
    var animations by mutableStateOf(prefs.animations)

    var receiveFrom: Screen = Screen.Login

    /** Main screens with their string keys. */
    private val mainScreens: Map<Screen, String> = linkedMapOf(
        Screen.Home to "home",
        Screen.Live to "live",
        Screen.Guide to "guide",
        Screen.Movies to "movies",
        Screen.Series to "series",
        Screen.Search to "search",
        Screen.Downloads to "downloads",
        Screen.Recordings to "recordings",
    )
    var menuHidden by mutableStateOf(prefs.menuHidden)
    var menuOrder by mutableStateOf(prefs.menuOrder)
    var startScreen by mutableStateOf(prefs.startScreen)
    var exitRequested by mutableStateOf(false)

    private val archiveEpg = mutableStateMapOf<String, List<EpgEntry>>()
    private val archiveLoading = HashSet<String>()
    private val serverClocks = HashMap<String, Pair<Long, String>>()
    var catchup by mutableStateOf<EpgEntry?>(null)
}

/** Sentinel category ids for UI-only groupings. */
internal const val CAT_ALL = "__all"
internal const val CAT_FAVOURITES = "__fav"

/** Hidden from the category list unless some shown channel has an archive. */
internal const val CAT_CATCHUP = "__catchup"
