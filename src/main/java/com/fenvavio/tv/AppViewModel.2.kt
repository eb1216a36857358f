package com.fenvavio.tv

import android.app.Application
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.fenvavio.tv.data.EpgEntry
import com.fenvavio.tv.data.EpgRepository
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.data.XtreamClient
import com.fenvavio.tv.player.LivePlayback
import kotlinx.coroutines.Job

/**
 * Holds the app's screen and settings state as Compose snapshot state, so composables that read
 * these properties recompose when they change. Being an AndroidViewModel, it outlives
 * configuration changes such as rotation.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built from the Application rather than an Activity, so keeping it for the ViewModel's
     * lifetime holds no Activity alive.
     */
    private val prefs: Prefs = Prefs(application)
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var client: XtreamClient

    // Navigation + data state
    private var screen by mutableStateOf<Screen>(Screen.WELCOME)
    private var error by mutableStateOf<String?>(null)
    private var loadingMessage by mutableStateOf<String?>(null)
    private var categories by mutableStateOf<List<Category>>(emptyList())
    /**
     * The list is read-only, so changes come only by assigning a new list, and that assignment is
     * what makes shownChannels and the lists derived from it recompute.
     */
    private var allChannels by mutableStateOf<List<Channel>>(emptyList())
    private var selectedCategoryId by mutableStateOf<String?>(null)

    // Saved playlists
    private var subscriptions by mutableStateOf<List<SavedSubscription>>(emptyList())
    /**
     * null means no playlist is active.
     */
    private var activeSubscription by mutableStateOf<SavedSubscription?>(null)
    private var editingSubscription by mutableStateOf<SavedSubscription?>(null)

    // --- Favourites ---
    var favourites by mutableStateOf<Set<String>>(emptySet())
        private set
    private var lastFocusedChannelId by mutableStateOf<String?>(null)

    // --- Short EPG cache ---
    private val epg = androidx.compose.runtime.mutableStateMapOf<String, List<EpgEntry>>()
    /**
     * A plain set, not Compose state, so adding or removing ids never triggers recomposition. Only
     * the epg map above is observed.
     */
    private val epgLoading: MutableSet<String> = HashSet()

    // --- TV guide ---
    private var guide by mutableStateOf<List<GuideChannel>?>(null)
    private var guideStatus by mutableStateOf<String?>(null)
    private var guideJob: Job? = null
    private var guideLoadedAt = 0L
    private val epgRepository = EpgRepository()

    // --- Watchlist ---
    private val watchlist = Watchlist()

    // --- Updates ---
    private val updater = Updater()

    private val library = Library()

    // --- Subscription backups ---
    /** This playlist's backup logins, by key. */
    private val backups = androidx.compose.runtime.mutableStateMapOf<String, BackupSub>()
    /** Logged-in clients of the active playlist's backups. */
    private val backupClients = HashMap<String, XtreamClient>()
    private var backupJob: Job? = null

    // --- Appearance ---
    var textScale by mutableStateOf(1.0f)
        private set
    var highContrast by mutableStateOf(false)
        private set

    /** Accent colour hex, empty = the default palette. */
    var accent by mutableStateOf("")
        private set

    // Guide rows, the default OK action on a channel, and the Settings tab that opens first.
    var guideRows by mutableStateOf(25)            // channels per page in the guide
        private set
    /** What OK on a channel does (e.g. "palette"). */
    var okAction by mutableStateOf("palette")
        private set
    /**
     * The setter is public, so the UI may change which tab opens first.
     */
    var settingsTab by mutableStateOf("appearance")        // Settings tab that opens first

    // --- PIN + parental lock ---
    /** True once a PIN exists. */
    var pinSet by mutableStateOf(false)
        private set
    /** Hide adult categories (and their channels) behind the PIN. */
    var lockAdult by mutableStateOf(false)
        private set
    /** User-marked extra categories to lock behind the PIN, by category id. */
    private var lockedCategories by mutableStateOf<Set<String>>(emptySet())
    /** True once the PIN was entered this session (or no lock is active). */
    private var unlocked by mutableStateOf(true)
    /** The action awaiting PIN confirmation. */
    private var pinRequest by mutableStateOf<String?>(null)
    /** Adult-category name markers (heuristic). */
    private val adultWords = Regex("(?i)\\b(adult|adults|xxx|18\\+|porn|erotic|mature)\\b")

    // --- Children's profile ---
    var kidsMode by mutableStateOf(false)
        private set
    var kidsLive by mutableStateOf(true)
        private set
    var kidsMovies by mutableStateOf(true)
        private set
    var kidsSeries by mutableStateOf(false)
        private set
    /** Bedtime hour (local, 24h) at/after which playback is blocked — null = no bedtime. */
    var kidsBedtime by mutableStateOf<Int?>(null)
        private set
    /** Daily viewing limit in minutes — null = no limit. */
    var kidsLimit by mutableStateOf<Int?>(null)
        private set
    /** Simplified home screen in kids mode. */
    var kidsSimpleHome by mutableStateOf(true)
        private set
    /** A manual "stop watching now" rest — playback blocked until this epoch ms (0 = none). */
    var kidsStop by mutableStateOf(0L)
        private set
    /**
     * Plain field, not observed by the UI. It starts at 0.
     */
    private var kidsExtendedUntil = 0L
    /** Children's category name markers (heuristic). */
    private val kidsWords = Regex("(?i)\\bkids?\\b")

    /** 24-hour vs 12-hour wall-clock times in the listings + guide ("24h" / "12h"). */
    var clockMode by mutableStateOf("24h")
        private set

    // --- Offline mode ---
    private var offline by mutableStateOf(false)
    /** Only start downloads over Wi-Fi. */
    var downloadWifiOnly by mutableStateOf(true)
        private set
    /** Chosen download folder, or null = the default folder. */
    var downloadFolderPref by mutableStateOf<String?>(null)
        private set

    // --- Recording ---
    var recordingEnabled by mutableStateOf(false)
        private set
    /** User-chosen recording folder, or null = the default. */
    var recordingDir by mutableStateOf<String?>(null)
        private set

    /** The recording currently playing. */
    var playingRecordingId by mutableStateOf<String?>(null)
        private set
    /**
     * Plain field, not observed by the UI.
     */
    private var playingRecordingTail = false
    /** Short message for the shell to show; the Boolean marks an error. */
    var flash by mutableStateOf<Pair<String, Boolean>?>(null) // message to (isError)
        private set

    // --- Connection monitoring ---
    /** Provider connection limits by url. */
    private val connectionLimits = HashMap<String, Int>()

    // --- Persisted player prefs ---
    var subtitlesOn by mutableStateOf(true)
        private set
    /**
     * A plain property, not Compose state, unlike subtitlesOn, so changing it does not recompose
     * readers on its own.
     */
    var subtitleLang: String = "en"
        private set

    /** Whether backup subscriptions are used. */
    var useBackups by mutableStateOf(false)
        private set

    /** Where BACK from the player returns. */
    private var returnScreen: Screen? = null

    // --- Zap overlay: the channel list being zapped ---
    var playlist by mutableStateOf<List<Channel>>(emptyList())
        private set
    /**
     * The setter is public, unlike most state here, so callers outside this class can move the zap
     * position. An int state holder avoids boxing.
     */
    var playingIndex by mutableIntStateOf(0)
    /**
     * null means there is no earlier position.
     */
    private var previousIndex: Int? = null

    // --- Category ordering ---
    /** Categories the user hid from the category view. */
    private var hiddenCategories by mutableStateOf<Set<String>>(emptySet())

    /** Channels shown in category/favourites views, with parental-locked categories removed. */
    private val shownChannels by derivedStateOf {
        // Locale.getDefault() is not snapshot state, so a locale change alone does not recompute
        // this list. It is picked up on the next change to allChannels or hiddenCategories.
        val adult = adultCategoryIds(java.util.Locale.getDefault().language)
        allChannels.filter {
            // The hidden-category check runs first, so isContentLocked is only called for
            // categories that are not hidden.
            it.categoryId !in hiddenCategories &&
                !isContentLocked(it.categoryId, adult)
        }
    }

    /** Play the best quality of each channel, merging its quality variants. */
    private var mergeQualities by mutableStateOf(false)

    /** The channels the app browses ([shownChannels], merged when quality-merge is on). */
    private val visibleChannels by derivedStateOf {
        // With merging off, this is the very same list as shownChannels, not a copy.
        if (!mergeQualities) shownChannels
        else com.fenvavio.tv.data.mergeQualityVariants(shownChannels)
    }

    /** User-chosen category order (ids). */
    private var categoryOrder by mutableStateOf<List<String>>(emptyList())

    /** Categories in the user's chosen order. */
    val orderedCategories by derivedStateOf { categories.applyCategoryOrder(categoryOrder) }

    /** The channels with a catch-up route (server catch-up or a configured archive provider). */
    private val catchupChannels by derivedStateOf {
        // A null archiveSpec counts as not configured, so such a channel stays only if the server
        // supports catch-up.
        visibleChannels.filter { it.catchup.supported || it.archiveSpec?.configured == true }
    }

    /** Categories as shown in the category view (parental-locked ones removed). */
    private val categoryList by derivedStateOf {
        // As with shownChannels, the locale is read at derivation time and is not tracked.
        val adult = adultCategoryIds(java.util.Locale.getDefault().language)
        // Only parental locks are applied here, and the user's order from orderedCategories is
        // kept. hiddenCategories is not consulted.
        orderedCategories.filter { !isContentLocked(it.id, adult) }
    }

    private var searchQuery by mutableStateOf("")

    /** Rewindable live TV. */
    private var liveRewind by mutableStateOf(false)
    private val live = LivePlayback()

    /** Zap-to preview in the browser/guide. */
    var previewEnabled by mutableStateOf(true)
        private set

    /** Hold 50 Hz / 100 Hz broadcasts at that rate when the display supports it. */
    var stay50Hz by mutableStateOf(false)
        private set

    /** Screen transitions + focus animations. */
    var animations by mutableStateOf(false)
        private set

    /** Which screen the dialog should return to when it closes. */
    private var receiveFrom: Screen? = null

    private val _lockDoc = "lockDoc"

    /** Main menu screens and their keys. */
    private val mainScreens: Map<Screen, String> = mapOf(
        Screen.CHANNELS to "channels",
        Screen.CATCHUP to "catchup",
        Screen.DOWNLOADS to "downloads",
        Screen.RECORDINGS to "recordings",
        Screen.SETTINGS to "settings"
    )

    /** Main menu screens the user hid. */
    private var menuHidden by mutableStateOf<Set<Screen>>(emptySet())

    /** Order of the main menu screens. */
    private var menuOrder by mutableStateOf(listOf(Screen.CHANNELS, Screen.CATCHUP, Screen.DOWNLOADS, Screen.RECORDINGS, Screen.SETTINGS))
    /** Where the app opens when it starts. */
    private var startScreen by mutableStateOf(Screen.WELCOME)

    /** Asks the activity to exit the app (consumed by the UI). */
    private var exitRequested by mutableStateOf(false)

    // --- Catch-up hub ---
    private val archiveEpg = androidx.compose.runtime.mutableStateMapOf<String, List<EpgEntry>>()
    /**
     * A plain set like epgLoading, so changing it never triggers recomposition. Only archiveEpg is
     * observed.
     */
    private val archiveLoading = HashSet<String>()
    /** Per-server clock offset samples, by key. */
    private val serverClocks = HashMap<String, Pair<Long, String>>()

    /** Catch-up state of the current playback. */
    private var catchup by mutableStateOf<Any?>(null)

}
