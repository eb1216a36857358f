/*
 * Holds the app's shared screen state as Compose state and writes each user setting to Prefs as it
 * changes. The channel views are built in layers: allChannels feeds shownChannels, which applies
 * kids mode, hidden categories and the PIN lock. shownChannels feeds visibleChannels,
 * catchupChannels and categoryList, and each is recomputed when the state it reads changes.
 * Playback, downloads, recordings and backup subscriptions are passed to LivePlayback,
 * DownloadManager, RecorderManager and Library, which get clients and user agents through
 * clientFor and agentFor. Property initializers and init blocks run in the order they are written,
 * so later blocks can rely on prefs, library and the managers set up above them.
 */
package com.fenvavio.tv

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.Player
import com.fenvavio.tv.data.AccountInfo
import com.fenvavio.tv.data.Category
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.ChannelNames
import com.fenvavio.tv.data.Credentials
import com.fenvavio.tv.data.EpgEntry
import com.fenvavio.tv.data.EpgRepository
import com.fenvavio.tv.data.Episode
import com.fenvavio.tv.data.Playable
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.data.SeriesItem
import com.fenvavio.tv.data.SportMatcher
import com.fenvavio.tv.data.Subscription
import com.fenvavio.tv.data.UserAgents
import com.fenvavio.tv.data.VodItem
import com.fenvavio.tv.data.WatchEntry
import com.fenvavio.tv.data.XtreamClient
import com.fenvavio.tv.download.DownloadItem
import com.fenvavio.tv.download.DownloadManager
import com.fenvavio.tv.player.LivePlayback
import com.fenvavio.tv.record.RecSource
import com.fenvavio.tv.record.RecorderManager
import com.fenvavio.tv.record.RecordingInfo
import com.fenvavio.tv.ui.Palette
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.text.Regex

/**
 * Same value as CAT_ALL at the end of this file; the view model itself compares against the CAT_
 * names.
 */
const val CATEGORY_ALL = "__all"

// Virtual categories: favourites and catch-up.
const val CATEGORY_FAVOURITES = "__fav"
const val CATEGORY_CATCHUP = "__catchup"

/**
 * getApplication() on this AndroidViewModel supplies the content resolver that the download-folder
 * methods use.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Declared first because most of the initializers below read prefs. Kotlin runs property
     * initializers in textual order, so a property placed above this one would see it unset.
     */
    internal val prefs = Prefs(app)

    // Navigation + state
    var screen by mutableStateOf<Screen>(Screen.Login)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    var loadingMessage by mutableStateOf("")

    // Catalogue
    internal var client: XtreamClient? = null

    var categories by mutableStateOf<List<Category>>(emptyList())
        internal set
    var allChannels by mutableStateOf<List<Channel>>(emptyList())
        internal set
    /**
     * CAT_ALL is also the fallback that setCategoriesHidden and ensureCategoryHasChannels return
     * to.
     */
    var selectedCategoryId by mutableStateOf(CAT_ALL) // sentinel
        internal set

    /**  Saved connections + which one is currently loaded. */
    var subscriptions by mutableStateOf(prefs.subscriptions)
    var activeSubscription by mutableStateOf(prefs.active)
        internal set

    /** The subscription being edited, if any. */
    var editingSubscription by mutableStateOf<Subscription?>(null)
        internal set

    /** Favourite channel ids, persisted per connection. */
    var favourites by mutableStateOf(
        activeSubscription?.let { prefs.favourites(it.id) } ?: emptySet(),
    )
        internal set

    /** Last-focused channel id. */
    var lastFocusedChannelId by mutableStateOf<String?>(null)

    /**
     * Keyed by channel uid and filled by loadEpg. A failed fetch stores nothing, so the channel
     * can be tried again later, while a successful empty list stops refetching unless the fetch is
     * forced.
     */
    val epg = mutableStateMapOf<String, List<EpgEntry>>()
    /**
     * Uids with a short-EPG fetch in flight. It is only touched on viewModelScope, whose
     * dispatcher is the main thread, so a plain set serves.
     */
    private val epgLoading = mutableSetOf<String>()

    /** Whole-guide data. */
    var guide by mutableStateOf<Map<String, List<EpgEntry>>>(emptyMap())

    /** Last guide fetch status. */
    var guideStatus by mutableStateOf<String?>(null)
        internal set

    val epgRepository = EpgRepository(app)
    val watchlist = Watchlist(app, viewModelScope)
    val updater = Updater(app, viewModelScope)
    /**
     * The lambdas are evaluated on each call, so Library always sees the current client, backup
     * clients and active id rather than the values at construction; with no active subscription
     * the id is "none".
     */
    val library = Library(app, viewModelScope,
        { sub -> clientFor(sub) },
        { sub -> agentFor(sub) },
        { activeSubscription?.id ?: "none" },
    )
    // Backup subscriptions and their clients, keyed by subscription id.
    val backups = mutableStateMapOf<String, BackupSub>()
    internal val backupClients = HashMap<String, XtreamClient>()
    /**
     * Cancelled before each new backup load, so only the latest load writes results.
     */
    private var backupJob: Job? = null

    var textScale by mutableStateOf(prefs.textScale)
        private set
    var highContrast by mutableStateOf(prefs.highContrast)
        private set
    var accent by mutableStateOf(prefs.accent)
        private set
    var guideRows by mutableStateOf(prefs.guideRows)
    var okAction by mutableStateOf(prefs.okAction)
    /** Selected Settings tab. */
    var settingsTab by mutableStateOf(0)
    /**
     * Pushes the saved look into the global Palette before anything is drawn; turnHighContrast and
     * chooseAccent keep Palette in step later.
     */
    init {
        Palette.highContrast = prefs.highContrast
        Palette.accentArgb = prefs.accent
    }

    /** Parental controls. */
    var pinSet by mutableStateOf(prefs.pin != null)
        private set
    var lockAdult by mutableStateOf(prefs.lockAdult)
        private set
    var lockedCategories by mutableStateOf(
        activeSubscription?.let { prefs.locked(it.id) } ?: emptySet(),
    )
        internal set
    /**
     * Lasts for the session only. It is set by a correct PIN and cleared by lockAgain, startKids
     * and, in kids mode, by navigating to a main screen.
     */
    var unlocked by mutableStateOf(false)
        private set

    /**
     * The UI shows a PIN dialog while this is non-null and passes the typed digits to onDone.
     */
    var pinRequest: PinRequest? by mutableStateOf(null)

    /** Kid-mode storage. */
    var kidsMode by mutableStateOf(prefs.kidsMode)
        private set
    /**
     * The kids-mode category ids for live, movies and series, loaded per subscription by loadKids
     * and saved by startKids.
     */
    var kidsLive by mutableStateOf<Set<String>>(emptySet())
    var kidsMovies by mutableStateOf<Set<String>>(emptySet())
    var kidsSeries by mutableStateOf<Set<String>>(emptySet())

    // Category names that count as adult content.
    private val adultWords =
        Regex("""\b(xxx|adult|adults|porn|pornography|18\+|18 ?only|fsk ?18|erotic|erotica|hentai)\b""", RegexOption.IGNORE_CASE)

    /**
     * Minutes after midnight; a negative value turns bedtime off (see inBedtime).
     */
    var kidsBedtime by mutableStateOf(prefs.kidsBedtime)
    /**
     * Daily minutes allowed in kids mode; zero or less means no limit.
     */
    var kidsLimit by mutableStateOf(prefs.kidsLimit)
    var kidsSimpleHome by mutableStateOf(prefs.kidsSimpleHome)
    /**
     * While non-null it holds the message explaining why viewing was stopped; kidsTick sets and
     * clears it.
     */
    var kidsStop: String? by mutableStateOf<String?>(null); private set
    /**
     * Epoch milliseconds until which kidsOneMoreHour lifts bedtime and the daily limit; 0 means no
     * extension.
     */
    private var kidsExtendedUntil = 0L
    /**
     * Some words are bounded and others are not, so "child" also matches inside "children" while
     * "kid" has to stand alone.
     */
    private val kidsWords =
        Regex("(?i)(\\bkids?\\b|child|cartoon|\\btoons?\\b|junior|\\bjnr\\b|cbbc|cbeebies|nick ?jr|nickelodeon|disney|pixar|\\bbaby|pre-?school|tiny ?pop|pop ?max|boomerang|\\bkix\\b)")

    /** Clock display mode. */
    var clockMode by mutableStateOf(prefs.clock)
        private set

    /** True when running from downloads without a network. */
    var offline by mutableStateOf(false)
        internal set

    private val _lockDoc = "Channels in locked categories stay out of lists, search and Home until unlocked."

    init {
        // DownloadManager is a shared object. It is initialised here, before the later init block
        // reads DownloadManager.items.
        DownloadManager.init(app)
        DownloadManager.wifiOnly = prefs.downloadWifiOnly
    }

    /** Downloads wait for Wi-Fi unless the user turned that off. */
    var downloadWifiOnly by mutableStateOf(prefs.downloadWifiOnly)
        private set
    /** Where downloads go: a volume dir path, or a content:// folder URI. */
    var downloadFolderPref by mutableStateOf(prefs.downloadFolder)
        private set
    init {
        RecorderManager.init(app)
    }

    var recordingEnabled by mutableStateOf(prefs.recording)
        private set
    var recordingDir by mutableStateOf(prefs.recordingDir)
        private set
    /**
     * Set together with playingRecordingTail by playRecording; tail = true means the player
     * follows a recording that is still being written.
     */
    var playingRecordingId by mutableStateOf<String?>(null)
        private set
    var playingRecordingTail = false
        private set
    // One-line notice for the user (e.g. recording warnings).
    var flash by mutableStateOf<String?>(null)

    /** Cached connection limits. */
    private val connectionLimits = HashMap<String, Int>()

    /** Subtitles on/off and the preferred language. */
    var subtitlesOn by mutableStateOf(prefs.subtitles)
    /**
     * May be null; applySubtitlePrefs falls back to "en".
     */
    private var subtitleLang = prefs.subtitleLanguage

    /** Whether backup subscriptions are used. */
    var useBackups by mutableStateOf(prefs.useBackups)
    // Screen to go back to when leaving a player.
    private var returnScreen: Screen = Screen.Live

    // Playback
    var playlist by mutableStateOf<List<Channel>>(emptyList())
    var playingIndex by mutableIntStateOf(0)
    /**
     * The channel index before the last zap or playAt, used by lastChannel. play resets it so the
     * first Back-to-last does nothing.
     */
    private var previousIndex: Int? = null

    // Derived
    /** Categories hidden from the channel lists. */
    var hiddenCategories by mutableStateOf<Set<String>>(emptySet())
        internal set

    var mergeQualities by mutableStateOf(prefs.mergeQualities)
        private set

    /** Favourites bypass category hiding. */
    val shownChannels by derivedStateOf {
        val hidden = hiddenCategories
        var visible = if (hidden.isEmpty()) allChannels
        else allChannels.filter {
            // A channel in a hidden category stays only when its stream id is a favourite.
            !(it.categoryId in hidden && it.streamId !in favourites)
        }
        if (kidsMode) {
            // In kids mode a channel without a category is never shown.
            return@derivedStateOf allChannels.filter { it.categoryId != null && it.categoryId in kidsLive }
        }
        // Locked categories vanish entirely while the PIN is on and not entered.
        if (pinSet && !unlocked && (lockedCategories.isNotEmpty() || lockAdult)) {
            // A channel with no category is checked as "", which isLocked only treats as locked if
            // "" itself was locked.
            visible = visible.filter { channel -> !isLocked(channel.categoryId ?: "") }
        }
        visible
    }

    /** Channels of the selected category, merged. */
    val visibleChannels by derivedStateOf {
        when (selectedCategoryId) {
            CAT_CATCHUP -> merge(catchupChannels)
            CAT_ALL -> merge(shownChannels)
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
        internal set

    /** Subscribed categories in the user's order; unknown ids sink to the end. */
    val orderedCategories by derivedStateOf {
        val order = categoryOrder
        if (order.isEmpty()) {
            categories
        } else {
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
            if (catchupChannels.isNotEmpty()) {
                add(Category(CAT_CATCHUP, "⟲ Catch-up"))
            }
        }

        special + orderedCategories.filter { it.id !in hiddenCategories }
    }

    // ---- internals ----
    internal var guideLoadedAt = 0L
    private var guideJob: Job? = null

    var searchQuery by mutableStateOf("")

    var liveRewind by mutableStateOf(prefs.liveRewind)
        private set

    /**
     * One player shared by the Live/Guide preview and the full player. currentStreamId is compared
     * against channel uids to tell what is already playing.
     */
    val live = LivePlayback(app)
    var previewEnabled by mutableStateOf(prefs.preview)
        private set
    var stay50Hz by mutableStateOf(prefs.stay50Hz)
        private set
    var animations by mutableStateOf(prefs.animations)
        private set

    /** Screen to go back to when leaving Receive setup. */
    private var receiveFrom: Screen? = null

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
        private set
    var menuOrder by mutableStateOf(prefs.menuOrder)
        private set
    // Which section opens on launch.
    var startScreen by mutableStateOf(prefs.startScreen)
        private set
    /**
     * Set by goHome when Home is pressed while already on the home screen.
     */
    var exitRequested by mutableStateOf(false)

    /**
     * Unlike epg, a failed archive fetch stores an empty list, so loadArchiveEpg does not try that
     * channel again.
     */
    private val archiveEpg = mutableStateMapOf<String, List<EpgEntry>>()
    private val archiveLoading = HashSet<String>()
    // Per subscription: the server's UTC offset and time zone name.
    private val serverClocks = HashMap<String, Pair<Long?, String?>>()
    var catchup by mutableStateOf<CatchupRequest?>(null)
        private set

    /**
     * loadKids needs library and activeSubscription, which are initialised above. The loop runs
     * until viewModelScope is cancelled when the view model is cleared, and runCatching stops one
     * failing tick from ending it.
     */
    init {
        loadKids()
        // Ticks the kid-mode timers every 30 seconds.
        viewModelScope.launch {
            while (true) {
                // Each tick counts a fixed 30 seconds of watching, matching the delay before it.
                delay(30_000); runCatching { kidsTick(30_000) }
            }
        }
    }

    /**
     * Runs after DownloadManager.init, so DownloadManager.items is available for the offline
     * check.
     */
    init {
        // No network but finished downloads: start offline on Downloads.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Offline start needs both no active network and at least one download with status "done";
        // otherwise the saved subscription is connected.
        if (cm.activeNetwork == null && DownloadManager.items.any { it.status == "done" }) {
            offline = true
            screen = Screen.Downloads
        } else {
            // Four attempts at startup, against two in goOnline and one by default.
            activeSubscription?.let { connect(it, retries = 4) }
        }
        updater.check(true)

        // Refresh the watchlist every minute.
        viewModelScope.launch {
            delay(60_000)
            while (true) {
                if (client != null) {
                    // Re-fetch the guide every 6 h.
                    if (guideLoadedAt > 0 && System.currentTimeMillis() - guideLoadedAt > 6 * 60 * 60_000L) loadGuide(true)
                    runCatching { watchlist.refresh(shownChannels, guide, favourites) }
                }
                delay(60_000)
            }
        }
    }

    // The stream format in use: the active playlist's, else ts.
    val streamFormat: String get() = activeSubscription?.streamFormat ?: "ts"
    /**
     * The setters below update the state, then prefs, so the UI and stored value change together.
     */
    fun chooseTextScale(v: Float) { textScale = v; prefs.textScale = v }
    fun turnHighContrast(on: Boolean) { Palette.highContrast = on; highContrast = on; prefs.highContrast = on }
    fun chooseAccent(v: Long) { Palette.accentArgb = v; accent = v; prefs.accent = v }
    fun chooseGuideRows(v: String) { guideRows = v; prefs.guideRows = v }
    fun chooseOkAction(v: String) { okAction = v; prefs.okAction = v }

    // ── Parental lock & Kids mode ─────────────────────────────────────────────
    // A lock keeps categories behind a PIN, and Kids mode limits what can be watched
    // and puts Settings behind the PIN as well.

    fun isAdultName(name: String): Boolean = adultWords.containsMatchIn(name)
    /** Does this category show the PIN gate right now? Locked by its adult-content filter,
     *  or by having been locked on purpose, and PIN not yet given this session. */
    fun isLocked(categoryId: String): Boolean {
        if (!pinSet || unlocked) return false
        if (categoryId in lockedCategories) return true
        if (lockAdult) {
            val name = categories.firstOrNull { it.id == categoryId }?.name ?: return false
            return isAdultName(name)
        }
        return false
    }
    /** Whether the category is locked by the settings, whether or not a PIN is set or entered. */
    fun categoryLockedSetting(categoryId: String): Boolean {
        if (categoryId in lockedCategories) return true
        if (lockAdult) {
            val name = categories.firstOrNull { it.id == categoryId }?.name ?: return false
            if (isAdultName(name)) return true
        }
        return false
    }
    /**
     * Does nothing without an active subscription; without a PIN it refuses and explains, so a
     * lock can never be set that nothing would enforce.
     */
    fun toggleCategoryLock(categoryId: String) {
        val sub = activeSubscription ?: return
        if (!pinSet) { flash = "Set a PIN first: Settings → Parental lock."; return }
        lockedCategories = if (categoryId in lockedCategories) lockedCategories - categoryId
        else lockedCategories + categoryId
        prefs.setLocked(sub.id, lockedCategories)
    }
    fun turnLockAdult(on: Boolean) { lockAdult = on; prefs.lockAdult = on }

    /** Run [then] now if there is no lock in the way, otherwise ask for the PIN first. */
    fun askPin(title: String, then: () -> Unit) {
        if (!pinSet || unlocked) { then(); return }
        pinRequest = PinRequest(title) { typed ->
            if (typed == prefs.pin) { unlocked = true; pinRequest = null; then() }
            else flash = "Wrong PIN."
        }
    }

    /** Setting a PIN asks for it twice. */
    fun setNewPin() = setNewPinThen { }
    /** As [setNewPin]; runs [then] once it is set. */
    fun setNewPinThen(then: () -> Unit) {
        pinRequest = PinRequest("Choose a 4-digit PIN", true) { first ->
            pinRequest = PinRequest("Enter it again to confirm", true) { second ->
                pinRequest = null
                if (second == first) {
                    prefs.pin = first; pinSet = true; unlocked = true
                    flash = "PIN set."; then()
                } else flash = "The PINs didn't match. Try again."
            }
        }
    }
    /**
     * Goes through askPin, so it runs straight away when the session is already unlocked.
     */
    fun removePin() = askPin("Enter your PIN to turn the lock off") {
        prefs.pin = null; pinSet = false; flash = "Parental lock is off."
    }
    /** Back behind the lock without restarting. */
    fun lockAgain() { unlocked = false; flash = "Locked again." }

    // ── Kids mode ─────────────────────────────────────────────────────────────

    /** A name matching the kids words and none of the adult ones. */
    fun looksKids(name: String): Boolean = kidsWords.containsMatchIn(name) && !isAdultName(name)

    /**
     * Does nothing without an active subscription, leaving the previous sets in place; it then
     * rebuilds the library filters from the new sets.
     */
    internal fun loadKids() {
        val id = activeSubscription?.id ?: return
        kidsLive = prefs.kids("Live", id) ?: emptySet()
        kidsMovies = prefs.kids("Movies", id) ?: emptySet()
        kidsSeries = prefs.kids("Series", id) ?: emptySet()
        applyKidsLibraryFilter()
    }

    /** In Kids mode the library allows only the chosen categories; otherwise no filter. */
    private fun applyKidsLibraryFilter() {
        val kids = kidsMode; val m = kidsMovies; val s = kidsSeries
        library.allowMovieCategory = if (kids) { name -> name != null && name in m } else null
        library.allowSeriesCategory = if (kids) { name -> name != null && name in s } else null
    }

    /** Ids of the categories of this kind ("Live", "Movies", else series) whose names look meant for children. */
    fun suggestKids(kind: String): Set<String> {
        val all = when (kind) {
            "Live" -> categories
            "Movies" -> library.movieCategories
            else -> library.seriesCategories
        }
        return all.filter { looksKids(it.name) }.map { it.id }.toSet()
    }

    /**
     * Saves the chosen sets per subscription before switching on, then drops the session unlock so
     * Settings asks for the PIN again; lands on Home with All channels selected.
     */
    fun startKids(live: Set<String>, movies: Set<String>, series: Set<String>) {
        val id = activeSubscription?.id ?: return
        prefs.setKids("Live", id, live); prefs.setKids("Movies", id, movies); prefs.setKids("Series", id, series)
        kidsLive = live; kidsMovies = movies; kidsSeries = series
        kidsMode = true; prefs.kidsMode = true
        unlocked = false          // Settings now needs the PIN
        applyKidsLibraryFilter()
        selectedCategoryId = CAT_ALL
        screen = Screen.Home
        flash = "Kids mode is on. Settings now needs your PIN."
    }

    /**
     * Needs the PIN, or runs at once if unlocked; it also clears any stop message and removes the
     * library filters.
     */
    fun stopKids() = askPin("Enter your PIN to turn Kids mode off") {
        kidsMode = false; prefs.kidsMode = false; kidsStop = null
        applyKidsLibraryFilter()
        flash = "Kids mode is off."
    }

    fun chooseKidsBedtime(mins: Int) { kidsBedtime = mins; prefs.kidsBedtime = mins }
    fun chooseKidsLimit(mins: Int) { kidsLimit = mins; prefs.kidsLimit = mins }
    fun turnKidsSimpleHome(on: Boolean) { kidsSimpleHome = on; prefs.kidsSimpleHome = on }

    /**
     * Formatted in the device's default time zone, so the daily count resets at local midnight;
     * Locale.UK keeps the digits plain.
     */
    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.UK).format(Date())

    /** Minutes of playback counted today in kids mode. */
    fun kidsWatchedToday(): Long {
        val parts = prefs.kidsUsed.split(':')
        val day = parts.getOrNull(0)
        val ms = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        return (if (day == today()) ms else 0L) / 60_000L
    }

    /**
     * Starts again from zero when the stored day is not today, so yesterday's time never carries
     * over.
     */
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

    fun chooseClock(mode: String) {
        clockMode = mode
        prefs.clock = mode
    }

    /**
     * True only while a client is connected; offline playback and playDownload rely on it.
     */
    fun isOnline(): Boolean = client != null

    /**
     * kick makes queued downloads check the new rule at once.
     */
    fun turnDownloadWifiOnly(on: Boolean) {
        downloadWifiOnly = on
        prefs.downloadWifiOnly = on
        DownloadManager.wifiOnly = on
        DownloadManager.kick()
    }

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

    /**
     * Returns false with no storage, or when DownloadManager already has an item for this playable
     * id, so a title is queued at most once. The item id is nanoTime in base 36, and the file
     * extension is the URL text after its last dot, at most five characters, or "mkv" when there
     * is no dot.
     */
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

    /**
     * The year is added in brackets only when this movie's details are open and their year starts
     * with four characters; otherwise the file is named by the title alone.
     */
    fun downloadMovie(item: VodItem) {
        val p = library.moviePlayable(item, true) ?: return
        val year = library.movieInfo?.takeIf { library.openMovie?.id == item.id }?.year?.take(4)
            ?.takeIf { it.length == 4 } ?: ""
        if (queueDownload(p, item.subId, 0, 0, item.name + if (year.isEmpty()) "" else " ($year)")) {
            flash = "Downloading " + item.name + if (downloadWifiOnly) "" else ""
        }
    }

    /**
     * Indices outside the list or without a playable are skipped. upNext is emptied so each queued
     * item is a single episode, and the message counts only the episodes actually queued.
     */
    fun downloadEpisodes(show: SeriesItem, episodes: List<Episode>, indices: List<Int>) {
        var queued = 0
        for (idx in indices) {
            val ep = episodes.getOrNull(idx) ?: continue
            val p = library.episodePlayable(show, episodes, idx, true)
                ?.copy(upNext = emptyList()) ?: continue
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
    private fun playDownloadPlayable(item: DownloadItem, startFrom: Long): Playable =
        Playable(
            item.kind,
            item.historyId,
            item.title,
            item.subtitle,
            item.playUri,
            item.image,
            item.parentId,
            startFrom,
            downloadId = item.id,
        )

    /**
     * The resume point comes from online history when connected, else from the download's own
     * position, which is dropped within 120,000 ms of the end. For an episode at S2E3 the queue
     * holds the finished S2E4 and S3E1 and leaves out S1E9, in season and episode order.
     */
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
        playVod(playDownloadPlayable(d, resume).copy(upNext = queue))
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

    fun turnRecording(on: Boolean) {
        recordingEnabled = on
        prefs.recording = on
    }

    fun chooseRecordingVolume(v: RecorderManager.Volume) {
        recordingDir = v.dir.path
        prefs.recordingDir = v.dir.path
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
        val hours = (v.freeBytes / RecorderManager.BYTES_PER_HOUR) // ≈3 GB per recorded hour (HD)
        val gb = v.freeBytes / (1024.0 * 1024 * 1024)
        return "${v.label}: %.1f GB free (about ${hours} h of HD)".format(gb)
    }

    /**
     * A null id means the active subscription. An unknown limit counts as 1, so unknown providers
     * are treated as single-connection.
     */
    private fun limitFor(subId: String?): Int {
        val key = subId ?: activeSubscription?.id ?: ""
        return connectionLimits[key] ?: 1
    }

    /**
     * Takes the part of the uid before the first ':'; a uid without ':' returns the whole uid, and
     * an empty prefix returns null.
     */
    private fun subOfUid(uid: String): String? = uid.substringBefore(':').takeIf { it.isNotEmpty() }

    /**
     * Matches by row label, so with merging on every quality variant of a channel finds the same
     * recording.
     */
    fun recordingFor(channel: Channel): RecordingInfo? =
        RecorderManager.recordings.firstOrNull { it.active && it.channel == channelLabel(channel) }

    /**
     * Needs a volume with at least 500 × 1024 × 1024 = 524,288,000 bytes free. When the live
     * stream shares a one-connection subscription with this channel, it either switches viewing to
     * the recording, if a source is that very stream, or puts sources from other subscriptions
     * first so the recorder does not take the viewer's connection.
     */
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
        var watchFromRecording = false
        var ordered = sourcesFor(channel)
        val liveUid = live.currentStreamId
        if (liveUid != null && subOfUid(liveUid) == channel.subId && limitFor(channel.subId) <= 1) {
            val coveringSame = ordered.any { it.uid == liveUid }
            if (coveringSame) {
                watchFromRecording = true
            } else {
                val others = ordered.filter { it.subId != channel.subId }
                if (others.isNotEmpty()) {
                    ordered = others + ordered.filter { it.subId == channel.subId }
                } else {
                    flash = "${subscriptionName(channel.subId)} allows 1 connection: changing channel may interrupt this recording."
                }
            }
        }

        // Always asks for "ts" URLs whatever the subscription's format; a source whose client or
        // URL is unavailable is dropped. Each label is the subscription name plus the quality tag
        // when there is one.
        val resolvedSources = ordered.mapNotNull { c ->
            val cl = clientFor(c.subId) ?: return@mapNotNull null
            val url = cl.streamUrl(c, "ts") ?: return@mapNotNull null
            RecSource(url, agentFor(c.subId), "${subscriptionName(c.subId)}${ChannelNames.quality(c.name).let { if (it.isNotEmpty()) " $it" else "" }}", c.subId)
        }
        // Stopped before the recorder starts, so the single connection is free for it.
        if (watchFromRecording) live.stop()
        val id = RecorderManager.start(title, channelLabel(channel), resolvedSources, endAt, vol)
        if (watchFromRecording) {
            playRecording(id, tail = true)
            flash = "Recording. You're now watching from the recording, so it uses just one connection."
        } else if (flash == null) {
            flash = "Recording $title until ${SimpleDateFormat("HH:mm", Locale.UK).format(Date(endAt))}"
        }
    }

    /**
     * Stops the live player first, so playing a recording never holds a second stream.
     */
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
        val rec = RecorderManager.recordings.firstOrNull { it.active } ?: return null
        val same = rec.channel == channelLabel(channel)
        if (same) return null
        val sub = subscriptionName(channel.subId)
        return "Recording ${rec.title}: $sub allows 1 connection, so the recording may switch to a backup or pause."
    }

    /** Whether subtitles are on. */
    val subtitlesEnabled: Boolean get() = subtitlesOn

    /**
     * Saves the subtitle preference: on + language, or off. It is applied to a player by
     * applySubtitlePrefs.
     */
    fun setSubtitlePref(on: Boolean, language: String?) {
        subtitlesOn = on
        prefs.subtitles = on
        if (on && !language.isNullOrBlank() && language != "und") {
            subtitleLang = language
            prefs.subtitleLanguage = language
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
     * Turning off does not clear loaded backups; backupChannels and search simply ignore them
     * while the switch is off.
     */
    fun turnBackups(on: Boolean) {
        useBackups = on
        prefs.useBackups = on
        if (on) loadBackups()
    }

    // ---- subscription labels and per-source client/agent ----

    fun subscriptionName(subId: String?): String =
        subscriptions.firstOrNull { it.id == subId }?.name ?: activeSubscription?.name ?: ""

    /**
     * A null id means the active connection. Any other id is looked up only in backupClients,
     * which loadBackups fills for non-active subscriptions.
     */
    fun clientFor(subId: String?): XtreamClient? =
        if (subId == null) client else backupClients[subId]

    /**
     * A null id means the active subscription; a missing or blank-free null agent falls back to
     * UserAgents.current.
     */
    fun agentFor(subId: String?): String {
        val id = subId ?: activeSubscription?.id
        return subscriptions.firstOrNull { it.id == id }?.userAgent ?: UserAgents.current
    }

    /** Loads the other subscriptions as backups in the background. */
    fun loadBackups() {
        if (!useBackups) return
        val active = activeSubscription?.id
        val others = subscriptions.filter { it.id != active }
        // Drop backups whose subscription is no longer present.
        backups.keys.filter { id -> others.none { it.id == id } }.forEach { id ->
            backups.remove(id)
            backupClients.remove(id)
        }
        if (others.isEmpty()) return
        backupJob?.cancel()
        backupJob = viewModelScope.launch { loadBackups(others) }
    }

    /**
     * Empty while backups are off, so sourcesFor offers no backup sources then.
     */
    private fun backupChannels(): List<Channel> = if (!useBackups) emptyList() else backups.values.flatMap { it.channels }

    fun setMergeQualitiesEnabled(on: Boolean) {
        mergeQualities = on
        prefs.mergeQualities = on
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

    val allCategories: List<Category>
        get() = orderedCategories

    /**
     * Saved per subscription; if the selected category becomes hidden, selection moves to All so
     * the list is not left empty.
     */
    fun setCategoriesHidden(ids: Collection<String>, hidden: Boolean) {
        hiddenCategories = if (hidden) hiddenCategories + ids else hiddenCategories - ids.toSet()
        activeSubscription?.let { prefs.setHiddenCategories(it.id, hiddenCategories) }
        if (selectedCategoryId in hiddenCategories) {
            selectedCategoryId = CAT_ALL
        }
    }

    /**
     * Counts raw channels, ignoring hiding, lock and merging.
     */
    fun categoryChannelCount(id: String): Int = allChannels.count { it.categoryId == id }

    /**
     * Builds the full current order, so categoryOrder becomes a complete list after the first
     * move. The target is clamped, for example 5 ids, index 1 and delta −3 gives 0; a move that
     * lands in place changes nothing.
     */
    fun moveCategory(id: String, delta: Int) {
        val list = orderedCategories.map { it.id }.toMutableList()
        val from = list.indexOf(id)
        if (from < 0) return
        val to = (delta + from).coerceIn(0, list.lastIndex)
        if (to == from) return
        list.removeAt(from)
        list.add(to, id)
        categoryOrder = list
        activeSubscription?.let { prefs.setCategoryOrder(it.id, list) }
    }

    fun resetCategoryOrder() {
        categoryOrder = emptyList()
        activeSubscription?.let { prefs.setCategoryOrder(it.id, emptyList()) }
    }

    /**
     * Null when the playlist is empty.
     */
    val currentChannel: Channel? get() = playlist.getOrNull(playingIndex)

    /**
     * Turning preview off stops the stream except while the full player is showing.
     */
    fun turnPreview(on: Boolean) {
        previewEnabled = on
        prefs.preview = on
        if (!on && screen != Screen.Player) live.stop()
    }

    fun setStay50HzEnabled(on: Boolean) {
        stay50Hz = on
        prefs.stay50Hz = on
    }

    /**
     * Stops the live stream on every screen except the player and, with preview on, Live and
     * Guide; then updates the download hold for the new screen.
     */
    fun onScreenShown(s: Screen) {
        if (s != Screen.Player && (!previewEnabled || (s != Screen.Live && s != Screen.Guide))) live.stop()
        holdDownloadsFor(s)
    }

    /**
     * Frees the player before the scope is torn down.
     */
    override fun onCleared() {
        live.release()
        super.onCleared()
    }

    fun setAnimationsEnabled(on: Boolean) {
        animations = on
        prefs.animations = on
    }

    fun setLiveRewindEnabled(on: Boolean) {
        liveRewind = on
        prefs.liveRewind = on
    }

    val channels: List<Channel> get() = allChannels

    /**
     * The result starts with the channel itself, then up to 5 other sources from the active
     * subscription and up to 4 from backups, at most 10 in all; the first entry is what preview
     * plays.
     */
    fun sourcesFor(channel: Channel): List<Channel> {
        // A merged row is a copy with a cleaned name, so an active channel is found again by
        // stream id to get its raw name and EPG id back.
        val base = if (channel.subId == null) {
            allChannels.firstOrNull { it.streamId == channel.streamId } ?: channel
        } else channel

        // Same-name aliases are used only with merging on, since ChannelNames.key is what merging
        // groups by.
        val sameNamed = if (mergeQualities) {
            val key = ChannelNames.key(base.name)
            allChannels.filter { ChannelNames.key(it.name) == key }
        } else emptyList()

        // Same channel under different names, tied together by the EPG guide id.
        val epgId = base.epgId?.trim()?.lowercase().takeIf { !it.isNullOrEmpty() }
        val sameBroadcast = if (epgId == null) emptyList() else allChannels.filter {
            it.epgId?.trim()?.lowercase() == epgId && !it.name.contains("+1")
        }

        // Other sources in the active subscription, best sport score first.
        val allAliasesCandidates = (if (base.subId == null) sameNamed + sameBroadcast else emptyList())
            .filter { it.uid != base.uid }
            .distinctBy { it.uid }
            .sortedByDescending { SportMatcher.channelScore(it, favourites) }

        // Matching channels from the backup subscriptions (or the active one for a backup channel).
        val keyLower = ChannelNames.key(base.name)
        // Reads as (other uid and other subscription) or (base is a backup and the candidate is
        // active). So an active base takes backup channels, and a backup base takes channels from
        // other backups and the active list.
        val fallbackCandidates = (backupChannels() + (if (base.subId != null) allChannels else emptyList()))
            .filter { it.uid != base.uid && it.subId != base.subId || base.subId != null && it.subId == null }
            .filter { 
                it.uid != base.uid && !it.name.contains("+1") &&
                (ChannelNames.key(it.name) == keyLower ||
                 (epgId != null && it.epgId?.trim()?.lowercase() == epgId))
            }
            .distinctBy { it.uid }
            .sortedWith(compareBy<Channel> { if (it.subId == null) 0 else 1 }
                .thenByDescending { SportMatcher.channelScore(it, favourites) })

        return (listOf(base) + allAliasesCandidates.take(5) + fallbackCandidates.take(4))
            .take(10)
    }

    /**
     * True when the player is on any of this channel's sources, not only the first.
     */
    fun isPreviewing(channel: Channel): Boolean {
        val current = live.currentStreamId ?: return false
        return sourcesFor(channel).any { it.uid == current }
    }

    /**
     * Leaves a stream running when it already carries any source of this channel; otherwise starts
     * the first source with that source's own user agent.
     */
    fun preview(channel: Channel) {
        if (!previewEnabled) return
        val current = live.currentStreamId
        if (current != null && sourcesFor(channel).any { it.uid == current }) return
        
        val mainSource = sourcesFor(channel).first()
        val url = streamUrl(mainSource) ?: return
        live.start(url, mainSource.uid, liveRewind, true, agentFor(mainSource.subId))
    }

    /**
     * When called from a player, the player's own return screen is kept, so Back never lands on
     * the player.
     */
    fun jumpToChannel(channel: Channel) {
        val from = if (screen == Screen.Player || screen == Screen.VodPlayer) returnScreen else screen
        play(channel, from)
    }

    /**
     * Without an editing subscription a new id is made; a blank name keeps the edited name or
     * numbers it, for example "Subscription 3" when two are saved. Playlist and server addresses
     * are normalised differently, and a blank guide address stays "". Connects with saveOnSuccess
     * = true.
     */
    fun saveSubscription(name: String, credentials: Credentials) {
        val editing = editingSubscription
        val subscription = editing ?: Subscription(Prefs.newId(), "", "", "", "")
        val subName = name.ifBlank { editing?.name ?: "Subscription ${subscriptions.size + 1}" }
        val server = if (credentials.playlist) XtreamClient.normaliseUrl(credentials.server)
        else XtreamClient.normaliseServer(credentials.server)
        val epgUrl = credentials.epgUrl.trim()
        connect(
            subscription.copy(
                name = subName,
                server = server,
                username = credentials.username,
                password = credentials.password,
                playlist = credentials.playlist,
                epgUrl = if (epgUrl.isBlank()) "" else XtreamClient.normaliseUrl(epgUrl),
            ),
            true,
        )
    }

    fun startAddSubscription() {
        editingSubscription = null
        error = null
        screen = Screen.EditSubscription
    }

    fun startEditSubscription(sub: Subscription) {
        editingSubscription = sub
        error = null
        screen = Screen.EditSubscription
    }

    /**
     * Returns to Settings when connected, otherwise to Login.
     */
    fun cancelEdit() {
        error = null
        editingSubscription = null
        screen = if (client != null) Screen.Settings else Screen.Login
    }

    /**
     * Does nothing when the subscription is already active and connected; otherwise connects
     * without saving.
     */
    fun switchSubscription(sub: Subscription) {
        if (sub.id == activeSubscription?.id && client != null) return
        connect(sub, false)
    }

    /**
     * Removing the active subscription clears the session and connects the first remaining one, or
     * goes to Login when none is left.
     */
    fun removeSubscription(sub: Subscription) {
        subscriptions = subscriptions.filterNot { it.id == sub.id }
        prefs.subscriptions = subscriptions
        backups.remove(sub.id)
        backupClients.remove(sub.id)
        if (sub.id == activeSubscription?.id) {
            clearSession()
            activeSubscription = null
            prefs.activeId = null
            val next = subscriptions.firstOrNull()
            if (next != null) connect(next)
            else screen = Screen.Login
        }
    }

    /**
     * Skips the fetch when guide or archive data already gives programmes, or a fetch is stored or
     * running, unless forced. The client follows the channel's subscription, so backup channels
     * use their own.
     */
    fun loadEpg(channel: Channel, force: Boolean = false) {
        if (!force && programmesFor(channel).isNotEmpty()) return
        val uid = channel.uid
        if (!force && (epg.containsKey(uid) || uid in epgLoading)) return
        val client = clientFor(channel.subId) ?: return
        epgLoading += uid
        viewModelScope.launch {
            try {
                epg[uid] = client.shortEpg(channel.streamId)
            } catch (e: Exception) {
                // A failed fetch just leaves the channel without programmes.
            } finally {
                epgLoading -= uid
            }
        }
    }

    /**
     * A blank agent keeps the existing one rather than clearing it; the result also becomes the
     * app-wide UserAgents.current.
     */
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

    /**
     * Clears the active connection's catalogue, guide and playback; favourites, backups and
     * archive data are left as they are.
     */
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

    /**
     * The network work runs in the suspending overload of the same name, launched on
     * viewModelScope.
     */
    private fun connect(sub: Subscription, saveOnSuccess: Boolean = false, retries: Int = 1) {
        error = null
        // Captured before the screen switches to Loading; wasConnected picks Settings as the
        // fallback if every attempt fails.
        val previous = activeSubscription
        val wasConnected = client != null
        screen = Screen.Loading
        viewModelScope.launch {
            connect(sub, retries, saveOnSuccess, previous, wasConnected)
        }
    }

    /**
     * A locked category stays unselected until the PIN is given; a correct PIN then selects it.
     */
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
     * Favourites counts stored ids, which can include ids not in the current list.
     */
    fun channelCount(categoryId: String): Int = when (categoryId) {
        CAT_FAVOURITES -> favourites.size
        CAT_ALL -> shownChannels.size
        CAT_CATCHUP -> catchupChannels.size
        else -> allChannels.count { it.categoryId == categoryId }
    }

    fun isFavourite(channel: Channel): Boolean = channel.streamId in favourites

    /**
     * Saved under the active subscription's id; does nothing to prefs when there is none.
     */
    fun toggleFavourite(channel: Channel) {
        favourites = if (isFavourite(channel)) favourites - channel.streamId else favourites + channel.streamId
        activeSubscription?.let { prefs.setFavourites(it.id, favourites) }
    }

    /**
     * "ts" switches to "m3u8"; any other value switches back to "ts".
     */
    fun toggleStreamFormat() {
        updateActive(streamFormat = if (streamFormat == "ts") "m3u8" else "ts")
    }

    /**
     * In kids mode, unless unlocked, the settings-type screens ask for the PIN first. Reaching a
     * main screen in kids mode relocks, and each main screen is remembered as lastScreen for the
     * "last" start option.
     */
    fun navigate(to: Screen) {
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

    /**
     * Remembers where to return to; leaveReceive uses it.
     */
    fun openReceive() {
        receiveFrom = screen
        screen = Screen.ReceiveSetup
    }

    /**
     * With no subscriptions it goes to Login. It never returns to ReceiveSetup itself, falling
     * back to Settings.
     */
    fun leaveReceive() {
        screen = if (subscriptions.isEmpty()) {
            Screen.Login
        } else {
            receiveFrom?.takeIf { it != Screen.ReceiveSetup } ?: Screen.Settings
        }
    }

    fun refreshWatchlist() {
        viewModelScope.launch {
            runCatching { watchlist.refresh(shownChannels, guide, favourites) }
        }
    }

    /**
     * At most 30, in the order of shownChannels, so hidden or locked favourites stay out.
     */
    fun favouriteChannels(): List<Channel> =
        shownChannels.filter { it.streamId in favourites }.take(30)

    /**
     * Reading historyVersion makes Compose callers recompute when Library.savePosition changes
     * history. Up to 15 entries; in kids mode only those whose movie or series is in the allowed
     * library lists.
     */
    fun continueWatching(): List<WatchEntry> {
        // Read so observers refresh when the history changes.
        library.historyVersion
        // Entries within the last two minutes of their duration count as finished.
        val unfinished = library.history().filterNot { it.duration > 0L && it.position >= it.duration - 120_000 }
        if (!kidsMode) return unfinished.take(15)
        val movieIds = library.shownMovies.map { library.historyId(it.subId, it.id) }.toSet()
        val seriesIds = library.shownSeries.map { library.historyId(it.subId, it.id) }.toSet()
        return unfinished.filter {
            if (it.kind == "movie") it.id in movieIds else seriesIds.contains(it.parentId)
        }.take(15)
    }

    /**
     * Needs the movie or series already loaded. If it is not, this starts loading and asks the
     * user to try again, since the entry alone cannot open details.
     */
    fun resume(e: WatchEntry) {
        if (e.kind == "movie") {
            val item = library.movies.firstOrNull { library.historyId(it.subId, it.id) == e.id }
            if (item != null) {
                library.showMovie(item)
                returnScreen = screen
                navigate(Screen.MovieDetails)
                return
            }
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

    // The menu can't be emptied.
    fun setMenuShown(id: String, shown: Boolean) {
        val next = if (shown) menuHidden - id else menuHidden + id
        val shownCount = mainScreens.values.count { it !in next && it != "recordings" }
        if (shownCount == 0) {
            flash = "Keep at least one section in the menu."
            return
        }
        menuHidden = next
        prefs.menuHidden = next
    }

    /**
     * Saved order first with unknown keys dropped, then any keys not saved yet in default order.
     */
    fun orderedMenu(): List<String> {
        val all = mainScreens.values.toList()
        return menuOrder.filter { it in all } + all.filter { it !in menuOrder }
    }

    /**
     * The target is clamped to the list's ends; the full order is saved, not just the changed
     * item.
     */
    fun moveMenu(id: String, by: Int) {
        val order = orderedMenu().toMutableList()
        val from = order.indexOf(id)
        if (from < 0) return
        val to = (from + by).coerceIn(0, order.lastIndex)
        order.removeAt(from); order.add(to, id)
        menuOrder = order
        prefs.menuOrder = order
    }

    fun resetMenu() {
        menuOrder = emptyList(); prefs.menuOrder = emptyList()
        menuHidden = emptySet(); prefs.menuHidden = emptySet()
    }

    fun chooseStart(id: String) { startScreen = id; prefs.startScreen = id }

    private fun screenFor(id: String): Screen? = mainScreens.entries.firstOrNull { it.value == id }?.key

    // If the start section is hidden or unknown, fall back to the first
    // visible section.
    fun homeBase(): Screen {
        val preferred = if (startScreen == "last") prefs.lastScreen ?: "home" else startScreen
        val screen = screenFor(preferred)
        if (screen != null && preferred !in menuHidden && screen != Screen.Recordings) return screen
        val fallback = orderedMenu().firstOrNull { it !in menuHidden && it != "recordings" }
        return fallback?.let { screenFor(it) } ?: Screen.Home
    }

    /**
     * A second Home press on the home screen asks to exit.
     */
    fun goHome() {
        if (screen == homeBase()) exitRequested = true else screen = homeBase()
    }

    // Steps through categories that actually contain channels.
    fun cycleCategory(delta: Int = 1) {
        val kept = categoryList.filter { it.id == selectedCategoryId || channelCount(it.id) > 0 }
        if (kept.isEmpty()) return
        val index = kept.indexOfFirst { it.id == selectedCategoryId }.coerceAtLeast(0)
        selectedCategoryId = kept[((index + delta) % kept.size + kept.size) % kept.size].id
    }

    // If the chosen category shows no channels, fall back to all channels.
    fun ensureCategoryHasChannels() {
        if (allChannels.isNotEmpty() && visibleChannels.isEmpty()) selectedCategoryId = CAT_ALL
    }

    // Guide data first, the channel's own EPG otherwise; archived entries
    // that end before the first of those are put in front.
    fun programmesFor(channel: Channel): List<EpgEntry> {
        val fromGuide = channel.epgId?.trim()?.lowercase()?.let { guide[it] }
        val current = if (fromGuide.isNullOrEmpty()) epg[channel.uid] ?: emptyList() else fromGuide
        val archive = archiveEpg[channel.uid]
        if (!archive.isNullOrEmpty()) {
            val firstStart = current.firstOrNull()?.start ?: Long.MAX_VALUE
            return archive.filter { it.end <= firstStart } + current
        }
        return current
    }

    /**
     * A missing or non-numeric connection limit leaves the stored or default value; offset and
     * zone are stored even when null.
     */
    internal fun noteAccount(subId: String, account: AccountInfo) {
        account.maxConnections?.toIntOrNull()?.let { connectionLimits[subId] = it }
        serverClocks[subId] = account.serverOffsetMs to account.timezone
    }

    /**
     * Only for channels with an archive, one fetch per uid; a failure stores an empty list so it
     * is not retried.
     */
    fun loadArchiveEpg(channel: Channel) {
        if (!channel.hasArchive) return
        val id = channel.uid
        if (id in archiveEpg || id in archiveLoading) return
        val c = clientFor(channel.subId) ?: return
        archiveLoading += id
        viewModelScope.launch {
            try {
                archiveEpg[id] = c.archiveEpg(channel.streamId)
            } catch (e: Exception) {
                archiveEpg[id] = emptyList()
            } finally {
                archiveLoading -= id
            }
        }
    }

    // How far back the channel's archive reaches, capped at 14 days.
    fun archiveMs(channel: Channel): Long {
        if (!channel.hasArchive) return 0L
        val days = channel.archiveDays.takeIf { it > 0 } ?: 1
        return days.coerceAtMost(14) * 86400 * 1000L
    }

    /**
     * The programme must have started more than a minute ago and inside the archive window; with a
     * one-day archive, a show that started 25 h ago fails.
     */
    fun canCatchUp(channel: Channel, entry: EpgEntry?, now: Long = System.currentTimeMillis()): Boolean =
        entry != null && channel.hasArchive && entry.start < now - 60_000 &&
            entry.start > now - archiveMs(channel)

    // Catch-up URLs carry the server's local time. An unknown zone name comes
    // back as GMT, and a reported offset wins over a zone that disagrees.
    private fun serverZone(subId: String?): TimeZone {
        val (offset, name) = serverClocks[subId ?: activeSubscription?.id ?: ""] ?: (null to null)
        val named = name?.let { TimeZone.getTimeZone(it) }?.takeIf { it.id != "GMT" || name == "GMT" }
        return if (named == null || offset != null && named.getOffset(System.currentTimeMillis()).toLong() != offset) {
            if (offset != null) SimpleTimeZone(offset.toInt(), "server") else named ?: TimeZone.getDefault()
        } else named
    }

    /**
     * Formats the start in the server's zone as "yyyy-MM-dd:HH-mm" with Locale.US digits; duration
     * is clamped to 5–600 minutes, and style is passed through to the client.
     */
    fun catchupUrl(channel: Channel, startWall: Long, durationMin: Int, style: Int): String? {
        val c = clientFor(channel.subId) ?: return null
        val format = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        format.timeZone = serverZone(channel.subId)
        return c.catchupUrl(channel.streamId, format.format(Date(startWall)), durationMin.coerceIn(5, 600), style)
    }

    fun catchupSources(channel: Channel): List<Channel> = sourcesFor(channel).filter { it.hasArchive }

    /**
     * Playback starts 120,000 ms before the listed start; the programme's own start and end are
     * kept for display.
     */
    fun playCatchup(channel: Channel, entry: EpgEntry, from: Screen) {
        live.stop()
        // Two minutes of lead-in before the listed start.
        catchup = CatchupRequest(channel, entry.title, entry.start, entry.end, entry.start - 120_000, from)
        screen = Screen.Catchup
    }

    /**
     * Returns to the screen the player was opened from, not to the player.
     */
    fun catchupFromPlayer(channel: Channel, entry: EpgEntry) {
        playCatchup(channel, entry, returnScreen)
    }

    /**
     * Clears the catch-up request before playing live.
     */
    fun joinLive(channel: Channel, from: Screen) {
        catchup = null
        play(channel, from)
    }

    /**
     * Loads the TV guide for the EPG ids of all channels with the current client.
     * Does nothing without a client or while a load is still running.
     */
    fun loadGuide(force: Boolean) {
        val client = client ?: return
        if (guideJob?.isActive == true) return
        if (client.isPlaylist && client.xmltvUrl().isBlank()) {
            guideStatus = "This playlist has no TV guide. You can add a guide (XMLTV) address in " +
                "Settings → Subscriptions → edit."
            return
        }

        guideLoadedAt = System.currentTimeMillis()
        val ids = allChannels.mapNotNull { it.epgId?.trim()?.lowercase()?.takeIf(String::isNotEmpty) }.toHashSet()
        guideJob = viewModelScope.launch {
            try {
                val subId = activeSubscription?.id ?: "none"
                val data = epgRepository.load(client, subId, ids, force, guideStatusCallback())
                guide = data
                refreshWatchlist()
                guideStatus = if (data.isEmpty()) {
                    "Your provider's guide had no listings for these channels."
                } else null
            } catch (e: Exception) {
                guideStatus = "Couldn't load the TV guide (${e.message ?: "unknown error"})."
            }
        }
    }

    /** Plays a movie or episode, using a finished download of it when there is one. */
    fun playVod(p: Playable) {
        val item: DownloadItem? = if (p.downloadId == null) {
            DownloadManager.find(p.id)?.takeIf { it.status == "done" }
        } else null
        library.playing = if (item != null) p.copy(url = item.playUri, downloadId = item.id) else p
        returnScreen = screen
        screen = Screen.VodPlayer
    }

    /**
     * Uses the narrowest list that holds the channel, so zapping stays inside the current category
     * when it can; a channel found nowhere plays alone.
     */
    fun play(channel: Channel, from: Screen = Screen.Live) {
        returnScreen = from
        playlist = when {
            visibleChannels.any { it.uid == channel.uid } -> visibleChannels
            shownChannels.any { it.uid == channel.uid } -> shownChannels
            allChannels.any { it.uid == channel.uid } -> allChannels
            else -> listOf(channel)
        }
        playingIndex = playlist.indexOfFirst { it.uid == channel.uid }.coerceAtLeast(0)
        previousIndex = null
        lastFocusedChannelId = channel.streamId
        screen = Screen.Player
    }

    /**
     * Wraps with mod: with 10 channels, index 9 + 1 gives 0 and index 0 − 1 gives 9.
     */
    fun zap(delta: Int) {
        if (playlist.isEmpty()) return
        previousIndex = playingIndex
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

    /**
     * Swaps current and previous, so pressing it twice returns to the first channel.
     */
    fun lastChannel() {
        previousIndex?.let {
            previousIndex = playingIndex
            playingIndex = it
            lastFocusedChannelId = currentChannel?.streamId
        }
    }

    /**
     * Uses the channel's own subscription format, else the active one; null without a client for
     * that subscription.
     */
    fun streamUrl(channel: Channel): String? {
        val format = subscriptions.firstOrNull { it.id == channel.subId }?.streamFormat ?: streamFormat
        return clientFor(channel.subId)?.streamUrl(channel, format)
    }

    /**
     * Only changes the screen; stopping playback is left to onScreenShown.
     */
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

    /**
     * newPin tells the UI a new PIN is being chosen rather than checked.
     */
    data class PinRequest(val title: String, val newPin: Boolean = false, val onDone: (String) -> Unit)

}

/** Sentinel category ids for UI-only groupings. */
internal const val CAT_ALL = "__all"
internal const val CAT_FAVOURITES = "__fav"

/** Hidden from the category list unless some shown channel has an archive. */
internal const val CAT_CATCHUP = "__catchup"
