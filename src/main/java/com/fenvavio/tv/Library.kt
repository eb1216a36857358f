package com.fenvavio.tv

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fenvavio.tv.data.Category
import com.fenvavio.tv.data.Episode
import com.fenvavio.tv.data.MovieInfo
import com.fenvavio.tv.data.Playable
import com.fenvavio.tv.data.SeriesInfo
import com.fenvavio.tv.data.SeriesItem
import com.fenvavio.tv.data.VodItem
import com.fenvavio.tv.data.WatchEntry
import com.fenvavio.tv.data.WatchHistory
import com.fenvavio.tv.data.XtreamClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Home-level hub rows.
const val CAT_CONTINUE = "__continue"
/**
 * Hub row ids use the same "__" sentinel style and must stay unique.
 */
const val CAT_RECENT = "__recent"
const val CAT_ALL_VOD = "__allvod"

/**
 * Movie and series browsing, sorting, watch history and resume positions.
 * Categories can be limited by [allowMovieCategory]/[allowSeriesCategory]
 * (null = no restriction). It reaches the provider only through the
 * [XtreamClient] returned by [clientFor].
 */
class Library(
    app: Application,
    private val scope: CoroutineScope,
    /// Resolves the XtreamClient for a subscription id (null when none is available).
    private val clientFor: (String?) -> XtreamClient?,
    private val agentFor: (String?) -> String?,
    subscriptionId: () -> String,
) {
    /**
     * History is scoped per subscription through subscriptionId.
     */
    private val history = WatchHistory(app, subscriptionId)
    var historyVersion by mutableIntStateOf(0)
        private set

    var movieCategories by mutableStateOf<List<Category>>(emptyList())
        private set
    var movies by mutableStateOf<List<VodItem>>(emptyList())
        private set
    var moviesStatus by mutableStateOf<String?>(null)
        private set
    /**
     * Starts on the Recently added rail until a load picks the rail.
     */
    var movieCategory by mutableStateOf(CAT_RECENT)
    var seriesCategories by mutableStateOf<List<Category>>(emptyList())
        private set
    var series by mutableStateOf<List<SeriesItem>>(emptyList())
        private set
    var seriesStatus by mutableStateOf<String?>(null)
        private set
    var seriesCategory by mutableStateOf(CAT_RECENT)
    var openMovie by mutableStateOf<VodItem?>(null)
        private set
    var movieInfo by mutableStateOf<MovieInfo?>(null)
        private set
    var openSeries by mutableStateOf<SeriesItem?>(null)
        private set
    var seriesInfo by mutableStateOf<SeriesInfo?>(null)
        private set
    var selectedSeason by mutableIntStateOf(1)
    var detailStatus by mutableStateOf<String?>(null)
        private set

    /** The stream currently open in the player. */
    var playing by mutableStateOf<Playable?>(null)

    /// Allow-list for movie categories (null = no restriction).
    var allowMovieCategory by mutableStateOf<((String?) -> Boolean)?>(null)
    /// Allow-list for series categories (null = no restriction).
    var allowSeriesCategory by mutableStateOf<((String?) -> Boolean)?>(null)

    private var moviesJob: Job? = null
    private var seriesJob: Job? = null

    /** Cancel in-flight loads and wipe the loaded movies/series. */
    fun reset() {
        // Cancel first: an active job would otherwise make loadMovies/loadSeries return early
        // after the wipe.
        moviesJob?.cancel()
        seriesJob?.cancel()
        movies = emptyList()
        movieCategories = emptyList()
        moviesStatus = null
        series = emptyList()
        seriesCategories = emptyList()
        seriesStatus = null
    }

    fun loadMovies() {
        // Without a client there is nothing to load, and the status is left untouched.
        val c = clientFor(null) ?: return
        // Skips when a list is already loaded or a load is running. A caller must reset() to force
        // a reload.
        if (movies.isNotEmpty() || moviesJob?.isActive == true) return
        moviesJob = scope.launch {
            moviesStatus = "Loading movies…"
            try {
                movieCategories = c.vodCategories()
                movies = c.vodStreams()
                // Opens on Continue watching when any movie is in history.
                movieCategory = if (history().any { it.kind == "movie" }) CAT_CONTINUE else CAT_RECENT
                moviesStatus = if (movies.isEmpty()) "Your provider has no movies on this account." else null
            } catch (e: Exception) {
                // A reset() cancels the load: nothing to report.
                if (e is CancellationException) throw e
                moviesStatus = "Couldn't load movies (${e.message})."
            }
        }
    }
    fun loadSeries() {
        val c = clientFor(null) ?: return
        if (series.isNotEmpty() || seriesJob?.isActive == true) return
        seriesJob = scope.launch {
            seriesStatus = "Loading series…"
            try {
                seriesCategories = c.seriesCategories()
                series = c.series()
                // Opens on Continue watching when any episode is in history.
                seriesCategory = if (history().any { it.kind == "episode" }) CAT_CONTINUE else CAT_RECENT
                seriesStatus = if (series.isEmpty()) "Your provider has no series on this account." else null
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                seriesStatus = "Couldn't load series (${e.message})."
            }
        }
    }

    fun history(): List<WatchEntry> = history.all()

    /** The loaded movies, thinned by the allow-list when one is set. */
    val shownMovies: List<VodItem>
        get() = allowMovieCategory?.let { allow -> movies.filter { allow(it.categoryId) } } ?: movies
    /** The loaded series, thinned by the allow-list when one is set. */
    val shownSeries: List<SeriesItem>
        get() = allowSeriesCategory?.let { allow -> series.filter { allow(it.categoryId) } } ?: series

    private val sortPrefs = app.getSharedPreferences("matchday", Context.MODE_PRIVATE)

    /** Movie sort order id (default | az | za | year | added | rating).
     * Remembered on this device. */
    var movieSort by mutableStateOf(sortPrefs.getString("movieSort", "default") ?: "default")
        private set
    var seriesSort by mutableStateOf(sortPrefs.getString("seriesSort", "default") ?: "default")
        private set

    /**
     * The state changes at once; apply() writes the preference in the background.
     */
    fun chooseMovieSort(s: String) { movieSort = s; sortPrefs.edit().putString("movieSort", s).apply() }
    fun chooseSeriesSort(s: String) { seriesSort = s; sortPrefs.edit().putString("seriesSort", s).apply() }

    /** Lowercase, leading-article-free key for A–Z ordering (ignores the
     * "The " some titles carry and punctuation noise). */
    private fun titleKey(name: String): String =
        name.lowercase().dropWhile { !it.isLetterOrDigit() }.removePrefix("the ")

    /**
     * Accepts a comma decimal, so "7,5" gives 7.5. Missing or unparsable ratings give -1.0 and
     * sort last under descending order.
     */
    private fun ratingOf(r: String?): Double = r?.replace(',', '.')?.toDoubleOrNull() ?: -1.0

    /** Sorts a movie list by [by]; an unknown id keeps the provider's order. */
    fun sortMovies(list: List<VodItem>, by: String): List<VodItem> = when (by) {
        "az" -> list.sortedBy { titleKey(it.name) }
        "za" -> list.sortedByDescending { titleKey(it.name) }
        "year" -> list.sortedWith(compareByDescending<VodItem> { it.year?.toIntOrNull() ?: 0 }.thenByDescending { it.added })
        "added" -> list.sortedByDescending { it.added }
        "rating" -> list.sortedByDescending { ratingOf(it.rating) }
        else -> list
    }
    /** Sorts a series list by [by]; an unknown id keeps the provider's order. */
    fun sortSeries(list: List<SeriesItem>, by: String): List<SeriesItem> = when (by) {
        "az" -> list.sortedBy { titleKey(it.name) }
        "za" -> list.sortedByDescending { titleKey(it.name) }
        "year" -> list.sortedWith(compareByDescending<SeriesItem> { it.year?.toIntOrNull() ?: 0 }.thenByDescending { it.updated })
        "added" -> list.sortedByDescending { it.updated }
        "rating" -> list.sortedByDescending { ratingOf(it.rating) }
        else -> list
    }

    /** Categories plus synthetic rails: Continue watching, Recently added and
     * All — the categories thinned by the allow-list when one is set. */
    fun movieCategoryList(): List<Category> {
        val rails = listOf(
            Category(CAT_CONTINUE, "Continue watching"),
            Category(CAT_RECENT, "Recently added"),
            Category(CAT_ALL_VOD, "All movies"),
        )
        // The three rails always lead, even when no categories are loaded or all are filtered out.
        return rails + (allowMovieCategory?.let { allow -> movieCategories.filter { allow(it.id) } } ?: movieCategories)
    }
    fun seriesCategoryList(): List<Category> {
        val rails = listOf(
            Category(CAT_CONTINUE, "Continue watching"),
            Category(CAT_RECENT, "Recently updated"),
            Category(CAT_ALL_VOD, "All series"),
        )
        return rails + (allowSeriesCategory?.let { allow -> seriesCategories.filter { allow(it.id) } } ?: seriesCategories)
    }

    /**
     * Rail ids match those added by movieCategoryList; any other id is treated as a provider
     * category.
     */
    fun moviesIn(categoryId: String): List<VodItem> = when (categoryId) {
        CAT_RECENT -> shownMovies.sortedByDescending { it.added }.take(200)
        CAT_ALL_VOD -> shownMovies
        // Continue watching: in history order.
        CAT_CONTINUE -> {
            // Keyed as history ids are, with the subscription id when the movie has one.
            val byId = shownMovies.associateBy { historyId(it.subId, it.id) }
            history().filter { it.kind == "movie" }.mapNotNull { byId[it.id] }
        }
        else -> shownMovies.filter { it.categoryId == categoryId }
    }
    fun seriesIn(categoryId: String): List<SeriesItem> = when (categoryId) {
        CAT_RECENT -> shownSeries.sortedByDescending { it.updated }.take(200)
        CAT_ALL_VOD -> shownSeries
        CAT_CONTINUE -> {
            val byId = shownSeries.associateBy { historyId(it.subId, it.id) }
            // One entry per series, kept at its first position in history.
            history().filter { it.kind == "episode" }.mapNotNull { it.parentId }.distinct()
                .mapNotNull { byId[it] }
        }
        else -> shownSeries.filter { it.categoryId == categoryId }
    }

    fun showMovie(item: VodItem) {
        openMovie = item; movieInfo = null; detailStatus = "Loading…"
        // With no client for its subscription the movie shows without info, as after a failed call.
        val c = clientFor(item.subId) ?: run { detailStatus = null; return }
        scope.launch {
            // A failed details call is ignored; the movie still shows without info. The reply for a
            // movie that is no longer open is dropped.
            try { c.vodInfo(item.id).let { if (openMovie == item) movieInfo = it } } catch (_: Exception) {}
            if (openMovie == item) detailStatus = null
        }
    }

    fun showSeries(item: SeriesItem) {
        openSeries = item; seriesInfo = null; detailStatus = "Loading episodes…"
        val c = clientFor(item.subId) ?: run { detailStatus = "Couldn't load episodes."; return }
        scope.launch {
            try {
                val info = c.seriesInfo(item.id)
                // The reply for a series that is no longer open is dropped.
                if (openSeries != item) return@launch
                seriesInfo = info
                // Land on the season being continued, else the first.
                val lastEpisodeId = history().find { it.kind == "episode" && it.parentId == historyId(item.subId, item.id) }?.id
                val continueSeason = lastEpisodeId?.let { eid ->
                    info.seasons.entries.find { (_, eps) -> eps.any { historyId(item.subId, it.id) == eid } }?.key
                }
                // Falls back to the first season key, then to 1 when there are no seasons.
                selectedSeason = continueSeason ?: info.seasons.keys.firstOrNull() ?: 1
                detailStatus = if (info.seasons.isEmpty()) "No episodes available." else null
            } catch (e: Exception) {
                if (openSeries == item) detailStatus = "Couldn't load episodes (${e.message})."
            }
        }
    }

    fun resumePoint(kind: String, id: String): WatchEntry? {
        // Reading the state here makes composables that call resumePoint recompose when
        // historyVersion is bumped.
        @Suppress("UNUSED_EXPRESSION") historyVersion // recompute when history changes
        return history.get(kind, id)
    }

    /** The id history stores: the provider's id prefixed with its
     * subscription id ("<subId>:<id>"), plain when there is none. */
    fun historyId(subId: String?, id: String): String =
        if (subId != null) "$subId:$id" else id

    fun moviePlayable(item: VodItem, fromStart: Boolean): Playable? {
        val c = clientFor(item.subId) ?: return null
        // movieInfo may belong to another movie that was opened earlier; use it only when it
        // matches this item.
        val mi = movieInfo?.takeIf { openMovie?.id == item.id }
        // A blank ext from the details falls back to the list item's ext.
        val ext = mi?.ext?.ifBlank { null } ?: item.ext
        return Playable(
            kind = "movie",
            id = historyId(item.subId, item.id),
            title = item.name,
            subtitle = mi?.year ?: "",
            url = c.movieUrl(item.id, ext),
            image = item.poster,
            parentId = null,
            startAt = if (fromStart) 0L else (history.get("movie", historyId(item.subId, item.id))?.position ?: 0L),
            userAgent = agentFor(item.subId),
        )
    }

    fun episodePlayable(show: SeriesItem, episodes: List<Episode>, index: Int, fromStart: Boolean): Playable? {
        val c = clientFor(show.subId) ?: return null
        // An index outside the list yields no Playable.
        val ep = episodes.getOrNull(index) ?: return null
        fun make(item: SeriesItem, e: Episode, start: Long) = Playable(
            kind = "episode",
            id = historyId(item.subId, e.id),
            title = item.name,
            subtitle = "S${e.season} E${e.num}" + e.title.takeIf { it.isNotBlank() && !it.contains(item.name, ignoreCase = true) }?.let { " · $it" }.orEmpty(),
            url = c.episodeUrl(e.id, e.ext),
            image = item.cover,
            parentId = historyId(item.subId, item.id),
            startAt = start,
            userAgent = agentFor(item.subId),
        )
        // Only the chosen episode resumes from history; the ones queued after it start at 0.
        val first = make(show, ep, if (fromStart) 0L else (history.get("episode", historyId(show.subId, ep.id))?.position ?: 0L))
        // The episodes after this one, in order.
        return first.copy(upNext = episodes.drop(index + 1).map { make(show, it, 0L) })
    }

    /** Save or drop the watch-history position for what played. */
    fun savePosition(p: Playable, position: Long, duration: Long) {
        // With zero or negative duration, duration - position is below 120,000, so the entry would
        // be removed; skip instead.
        if (duration <= 0) return
        // Past 95% or under two minutes left counts as finished, so the entry is dropped. For a
        // 10-minute item (600,000 ms) the two-minute rule removes from 480,001 ms, before 95%
        // (570,000). For a 2-hour item (7,200,000 ms) the 95% mark (6,840,000) comes first.
        if (position > duration * 0.95 || duration - position < 120_000) {
            history.remove(p.kind, p.id)
        } else if (position > 30_000) {
            history.save(WatchEntry(p.kind, p.id, p.title, p.subtitle, p.image, p.parentId, position, duration, System.currentTimeMillis()))
        }
        // Bumped even when nothing changed, so readers of resumePoint always re-read.
        historyVersion++
    }
}
