package com.fenvavio.tv

import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry
import com.fenvavio.tv.data.SeriesItem
import com.fenvavio.tv.data.SportMatcher
import com.fenvavio.tv.data.VodItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Search over the shown channels, their guide programmes, movies and series, plus
// backup subscriptions. Token AND matching (every word must hit).

private const val SEARCH_CAP = 40

/** Search hits, grouped by kind. */
data class SearchResults(
    val channels: List<Channel> = emptyList(),
    val programmes: List<Pair<Channel, EpgEntry>> = emptyList(),
    val vod: List<VodItem> = emptyList(),
    val series: List<SeriesItem> = emptyList(),
)

/** True when every token occurs in the lower-cased text. */
private fun hit(tokens: List<String>, text: String): Boolean {
    val t = text.lowercase()
    /**
     * Substring match, not whole word: token "foot" hits "Football".
     */
    return tokens.none { it !in t }
}

internal suspend fun AppViewModel.search(query: String): SearchResults = withContext(Dispatchers.Default) {
    // Splitting on single spaces leaves empty tokens for repeated spaces; the filter drops them.
    val tokens = query.lowercase().split(' ').filter { it.isNotBlank() }
    // Needs at least two letters across all tokens: "a" returns nothing, "a b" joins to "ab" and
    // searches.
    if (tokens.joinToString("").length < 2) return@withContext SearchResults()
    val favs = favourites

    // Channels by name.
    val shown = merge(shownChannels)
    // The sort is stable, so favourites come first and each group keeps its merged order.
    val chans = shown
        .filter { hit(tokens, it.name) }
        .sortedByDescending { favs.contains(it.streamId) }
        .take(SEARCH_CAP)

    // Programmes by title, via the guide, restricted to the shown channels' EPG ids.
    // Where several channels share an id, the best-scoring one is kept.
    val byId = HashMap<String, Channel>()
    for (c in shown) {
        // Guide keys are looked up as-is, so they must already be trimmed lower-case to match.
        val key = c.epgId?.trim()?.lowercase().orEmpty()
        if (key.isEmpty()) continue
        val prev = byId[key]
        // Strict comparison: on a score tie the first channel seen keeps the id.
        if (prev == null || SportMatcher.channelScore(c, favs) > SportMatcher.channelScore(prev, favs)) byId[key] = c
    }
    val now = System.currentTimeMillis()
    val hits = guide.flatMap { (epgId, entries) ->
        val ch = byId[epgId] ?: return@flatMap emptyList()
        // Programmes already over are dropped; ones in progress stay.
        entries.filter { it.end > now && hit(tokens, it.title) }.map { ch to it }
    }.sortedBy { it.second.start }
    // Dedupe: the same title starting in the same minute on several channels is
    // listed once.
    val seen = HashSet<String>()
    // Runs after the start sort, so the cap counts distinct shows. Starts at 12:00:10 and 12:00:50
    // share a minute and collapse.
    val programmes = hits.filter { (_, e) ->
        seen.add(e.title.lowercase() + "|" + e.start / 60_000)
    }.take(SEARCH_CAP)

    // Backup subscriptions only count when enabled and outside kids mode.
    val subs = if (useBackups && !kidsMode) backups.values.toList() else emptyList()

    // Channels inside backup subscriptions, merged and matched as a flat list and
    // appended after the shown ones.
    val extra = merge(subs.flatMap { it.channels })
        .filter { hit(tokens, it.name) }
        .sortedByDescending { favs.contains(it.streamId) }
        .take(20)
    // Backup channels are not deduped against shown ones; up to 40 + 20 = 60.
    val allChannels = chans + extra

    // Shown items are capped at 40 and backups at 20, so at most 60 each.
    val vod = library.shownMovies.filter { hit(tokens, it.name) }.take(SEARCH_CAP) +
            subs.flatMap { it.movies }
                .filter { hit(tokens, it.name) }.take(20)
    val series = library.shownSeries.filter { hit(tokens, it.name) }.take(SEARCH_CAP) +
            subs.flatMap { it.series }
                .filter { hit(tokens, it.name) }.take(20)
    SearchResults(allChannels, programmes, vod, series)
}
