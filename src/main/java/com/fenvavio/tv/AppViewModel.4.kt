package com.fenvavio.tv

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.fenvavio.tv.data.Category
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.data.Subscription
import com.fenvavio.tv.player.LivePlayback
import com.fenvavio.tv.ui.Palette
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = Prefs(app)

    // ── Navigation & data ────────────────────────────────────────────────────
    var screen by mutableStateOf<Screen>(Screen.Home); internal set
    var error: String? by mutableStateOf(null); internal set
    var loadingMessage: String? by mutableStateOf(null); internal set
    var categories by mutableStateOf<List<Category>>(emptyList()); internal set
    internal var allChannels by mutableStateOf<List<Channel>>(emptyList())
    var selectedCategoryId by mutableStateOf<String?>(null); internal set
    var subscriptions by mutableStateOf<List<Subscription>>(emptyList()); private set
    var activeSubscription by mutableStateOf<Subscription?>(null); internal set
    var editingSubscription by mutableStateOf<Subscription?>(null); internal set

    var favourites by mutableStateOf<Set<String>>(emptySet()); internal set
    // The stream format in use: the active playlist's, else ts.
    val streamFormat: String get() = activeSubscription?.streamFormat ?: "ts"
    // The channel that last had focus.
    var lastFocusedChannelId by mutableStateOf<String?>(null)
    val epg = mutableStateMapOf<String, List<EpgEntry>>()
    var guide by mutableStateOf<Map<String, List<EpgEntry>>>(emptyMap()); private set

    var guideStatus: String? by mutableStateOf(null); internal set

    val watchlist = Watchlist(app)
    val updater = Updater(app)
    val library = Library(app)
    val backups = mutableStateMapOf<String, BackupSub>()

    // ── Settings ───────────────────────────────────────────────────────────────────
    var textScale by mutableStateOf(1f); private set
    var highContrast by mutableStateOf(false); private set
    var accent by mutableStateOf(Palette.Accent); private set
    var guideRows: String? by mutableStateOf<String?>(null); private set
    var okAction: String? by mutableStateOf<String?>(null); private set
    var settingsTab: Int by mutableStateOf(0)
    fun chooseTextScale(v: Float) { textScale = v; prefs.textScale = v }
    /**
     * Palette holds the colours app-wide, so it is set as well as the state field and the stored
     * pref.
     */
    fun turnHighContrast(on: Boolean) { Palette.setHighContrast(on); highContrast = on; prefs.highContrast = on }
    fun chooseAccent(v: Long) { Palette.setAccentArgb(v); accent = v; prefs.accent = v }
    fun chooseGuideRows(v: String) { guideRows = v; prefs.guideRows = v }
    fun chooseOkAction(v: String) { okAction = v; prefs.okAction = v }

    // ── Parental lock & Kids mode ─────────────────────────────────────────────
    // A lock keeps categories behind a PIN, and Kids mode limits what can be watched
    // and puts Settings behind the PIN as well.
    var pinSet by mutableStateOf(false); private set
    var lockAdult by mutableStateOf(false); private set   // lock every category whose name matches adultWords
    var lockedCategories by mutableStateOf<Set<String>>(emptySet()); internal set
    /** True once the right PIN has been entered; [lockAgain] clears it. */
    var unlocked by mutableStateOf(false); private set

    /**
     * Null when no PIN prompt is open; the callback gets the text that was typed.
     */
    var pinRequest: PinRequest? by mutableStateOf(null)

    // Category names that count as adult content.
    private val adultWords =
        Regex("""\b(xxx|adult|adults|porn|pornography|18\+|18 ?only|fsk ?18|erotic|erotica|hentai)\b""", RegexOption.IGNORE_CASE)

    /**
     * Matches whole words only: "Adult Swim" matches, "Adulthood" does not.
     */
    fun isAdultName(name: String): Boolean = adultWords.containsMatchIn(name)
    /** Does this category show the PIN gate right now? Locked by its adult-content filter,
     *  or by having been locked on purpose, and PIN not yet given this session. */
    fun isLocked(categoryId: String): Boolean {
        // With no PIN set, or once the right PIN has been entered this session, nothing is gated,
        // whatever the lock settings say.
        if (!pinSet || unlocked) return false
        if (categoryId in lockedCategories) return true
        if (lockAdult) {
            // Only the live categories are searched, so an id not found there is never locked by
            // the adult filter.
            val name = categories.firstOrNull { it.id == categoryId }?.name ?: return false
            return isAdultName(name)
        }
        return false
    }
    /** Whether the category is locked by the settings, whether or not a PIN is set or entered. */
    fun categoryLockedSetting(categoryId: String): Boolean {
        // Unlike isLocked, this ignores pinSet and unlocked, so the settings screen can show what
        // is marked as locked.
        if (categoryId in lockedCategories) return true
        if (lockAdult) {
            val name = categories.firstOrNull { it.id == categoryId }?.name ?: return false
            if (isAdultName(name)) return true
        }
        return false
    }
    fun toggleCategoryLock(categoryId: String) {
        // Locks are stored per playlist, so without an active one nothing changes.
        val sub = activeSubscription ?: return
        if (!pinSet) { setFlash("Set a PIN first: Settings → Parental lock."); return }
        lockedCategories = if (categoryId in lockedCategories) lockedCategories - categoryId
        else lockedCategories + categoryId
        prefs.setLocked(sub.id, lockedCategories)
    }
    fun turnLockAdult(on: Boolean) { lockAdult = on; prefs.lockAdult = on }

    /** Run [then] now if there is no lock in the way, otherwise ask for the PIN first. */
    fun askPin(title: String, then: () -> Unit) {
        if (!pinSet || unlocked) { then(); return }
        // A wrong PIN leaves this prompt in place so it can be tried again. The right one unlocks
        // the whole session, so later askPin calls run straight away until lockAgain.
        pinRequest = PinRequest(title) { typed ->
            if (typed == prefs.pin) { unlocked = true; pinRequest = null; then() }
            else setFlash("Wrong PIN.")
        }
    }

    /** Setting a PIN asks for it twice. */
    fun setNewPin() = setNewPinThen { }
    /** As [setNewPin]; runs [then] once it is set. */
    fun setNewPinThen(then: () -> Unit) {
        // The second prompt replaces the first and compares against the first entry. On a mismatch
        // the prompt closes and the old PIN, if any, stays.
        pinRequest = PinRequest("Choose a 4-digit PIN", true) { first ->
            pinRequest = PinRequest("Enter it again to confirm", true) { second ->
                pinRequest = null
                if (second == first) {
                    // Setting a PIN also counts as entering it, so the user is not asked again
                    // right away.
                    prefs.pin = first; pinSet = true; unlocked = true
                    setFlash("PIN set."); then()
                } else setFlash("The PINs didn't match. Try again.")
            }
        }
    }
    fun removePin() = askPin("Enter your PIN to turn the lock off") {
        prefs.pin = null; pinSet = false; setFlash("Parental lock is off.")
    }
    /** Back behind the lock without restarting. */
    fun lockAgain() { unlocked = false; setFlash("Locked again.") }

    // ── Kids mode ─────────────────────────────────────────────────────────────
    var kidsMode by mutableStateOf(false); private set
    var kidsLive by mutableStateOf<Set<String>>(emptySet()); private set
    var kidsMovies by mutableStateOf<Set<String>>(emptySet()); private set
    var kidsSeries by mutableStateOf<Set<String>>(emptySet()); private set
    var kidsBedtime by mutableStateOf(0); private set
    var kidsLimit by mutableStateOf(0); private set
    var kidsSimpleHome by mutableStateOf(false); private set
    var kidsStop: String? by mutableStateOf<String?>(null); private set

    // Category names that look meant for children.
    private val kidsWords = Regex("""\b(kid|kids|child|children|infant|animation|animated|cartoon|junior|pre-?school|nursery|family)\b""", RegexOption.IGNORE_CASE)

    private val live = LivePlayback(app)

    /** A name matching the kids words and none of the adult ones. */
    fun looksKids(name: String): Boolean = kidsWords.containsMatchIn(name) && !isAdultName(name)

    internal fun loadKids() {
        // With no active playlist the kids sets are left as they are; a playlist with nothing
        // stored gets empty sets.
        val id = activeSubscription?.id ?: return
        kidsLive = prefs.kids("Live", id) ?: emptySet()
        kidsMovies = prefs.kids("Movies", id) ?: emptySet()
        kidsSeries = prefs.kids("Series", id) ?: emptySet()
        applyKidsLibraryFilter()
    }

    /** In Kids mode the library allows only the chosen categories; otherwise no filter. */
    private fun applyKidsLibraryFilter() {
        // Copies the current values, so each filter keeps the sets it was built with. Call this
        // again after kidsMode, kidsMovies or kidsSeries change. A null category name is never
        // allowed.
        val kids = kidsMode; val m = kidsMovies; val s = kidsSeries
        library.allowMovieCategory = if (kids) { name -> name != null && name in m } else null
        library.allowSeriesCategory = if (kids) { name -> name != null && name in s } else null
    }

    /** Ids of the categories of this kind ("Live", "Movies", else series) whose names look meant for children. */
    fun suggestKids(kind: String): Set<String> {
        // Any kind other than "Live" or "Movies" is treated as series.
        val all = when (kind) {
            "Live" -> categories
            "Movies" -> library.movieCategories
            else -> library.seriesCategories
        }
        return all.filter { looksKids(it.name) }.map { it.id }.toSet()
    }

    fun startKids(live: Set<String>, movies: Set<String>, series: Set<String>) {
        val id = activeSubscription?.id ?: return
        prefs.setKids("Live", id, live); prefs.setKids("Movies", id, movies); prefs.setKids("Series", id, series)
        kidsLive = live; kidsMovies = movies; kidsSeries = series
        kidsMode = true; prefs.kidsMode = true
        // Kids mode keeps its own PIN state: clearing unlocked makes the next askPin prompt again
        // even if the PIN was entered earlier.
        unlocked = false          // Settings now needs the PIN
        applyKidsLibraryFilter()
        // Home opens on "__all" rather than on the category chosen before Kids mode.
        selectedCategoryId = "__all"
        screen = Screen.Home
        setFlash("Kids mode is on. Settings now needs your PIN.")
    }

    fun stopKids() = askPin("Enter your PIN to turn Kids mode off") {
        kidsMode = false; prefs.kidsMode = false; kidsStop = null
        applyKidsLibraryFilter()
        setFlash("Kids mode is off.")
    }

    fun chooseKidsBedtime(mins: Int) { kidsBedtime = mins; prefs.kidsBedtime = mins }
    fun chooseKidsLimit(mins: Int) { kidsLimit = mins; prefs.kidsLimit = mins }
    fun turnKidsSimpleHome(on: Boolean) { kidsSimpleHome = on; prefs.kidsSimpleHome = on }

    /**
     * Year, month and day as eight digits, so these strings sort in date order.
     */
    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.UK).format(Date())

}
