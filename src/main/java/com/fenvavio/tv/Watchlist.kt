/*
 * Keeps an ordered list of followed teams and free-text phrases as Compose state, saved as a JSON
 * array in shared preferences, and matches it against a programme guide. Construction loads the
 * list, migrating from FollowedTeams when nothing is saved yet, and every edit (add, toggle,
 * remove, move) replaces the whole list and then saves. refresh() looks for guide entries in the
 * next 24 hours whose titles contain a phrase, merges duplicates across channels, and publishes
 * onNow, comingUp and at most one kick-off alert per match.
 */
package com.fenvavio.tv

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry
import com.fenvavio.tv.data.FollowedTeams
import com.fenvavio.tv.data.SportMatcher
import com.fenvavio.tv.data.Team
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

// ────────────────────────────────────────────────────────────────────────────────
// Watchlist — the teams and words the viewer follows
// ────────────────────────────────────────────────────────────────────────────────
class Watchlist(app: Application, private val scope: CoroutineScope) {

    /** Set by load() when followed teams were turned into list items; they are then saved once. */
    private var migrated = false
    /**
     * Must be declared before items, because load() reads prefs while items is being initialised;
     * migrated sits above both so that its own initialiser does not reset the flag load() sets.
     */
    private val prefs = app.getSharedPreferences("shedtv_watchlist", Context.MODE_PRIVATE)
    var items by mutableStateOf(load(app)); private set

    /**
     * Runs after the items initialiser, so migrated is already known; saving here means the next
     * launch finds "items" and skips the legacy path.
     */
    init {
        if (migrated) save()
    }

    var onNow by mutableStateOf<List<WatchMatch>>(emptyList()); private set
    var comingUp by mutableStateOf<List<WatchMatch>>(emptyList()); private set
    var alert by mutableStateOf<WatchMatch?>(null); private set
    /**
     * Keys of title plus start minute that have already alerted; it is never cleared, so each
     * match alerts at most once for the life of this object.
     */
    private val alerted = HashSet<String>()

    fun dismissAlert() { alert = null }

    fun hasTeam(team: Team) = items.any { it.teamKey == team.key }

    fun addWords(text: String): Boolean {
        val words = text.trim()
        // The text is trimmed first, so "  a " becomes "a" and is rejected; labels are compared
        // case-insensitively, so "Derby" blocks "derby".
        if (words.length < 2 || items.any { it.label.equals(words, ignoreCase = true) }) return false
        // Free-text ids start with "w" and team ids with "t-", so the two kinds never share an id.
        items = items + WatchItem(id = "w" + System.nanoTime().toString(36), label = words, phrases = listOf(words))
        save(); return true
    }

    fun toggleTeam(team: Team) {
        items = if (hasTeam(team)) items.filterNot { it.teamKey == team.key } else {
            // A team with no aliases matches on its name alone.
            items + WatchItem("t-${team.key}", team.name, team.aliases.ifEmpty { listOf(team.name) },
                team.short, team.colour, team.textColour, team.key)
        }
        save()
    }

    fun remove(id: String) { items = items.filterNot { it.id == id }; save() }

    fun move(id: String, by: Int) {
        val i = items.indexOfFirst { it.id == id }
        if (i < 0) return
        // The target is clamped to the list, e.g. with 3 items, moving index 0 by -1 gives j = 0
        // and nothing changes.
        val j = (i + by).coerceIn(0, items.lastIndex)
        if (i == j) return
        val list = items.toMutableList(); list.add(j, list.removeAt(i)); items = list; save()
    }

    /** Scans the guide for programmes matching the list; the matching runs on Dispatchers.Default. */
    suspend fun refresh(channels: List<Channel>, guide: Map<String, List<EpgEntry>>, favourites: Set<String>) {
        val list = items
        if (list.isEmpty()) { onNow = emptyList(); comingUp = emptyList(); return }
        val now = System.currentTimeMillis()
        val (live, later) = withContext(Dispatchers.Default) {
            // Padding with spaces makes phrases match whole words only: " ham " is not found in "
            // hamburg ".
            val itemWords = list.map { it to it.phrases.map { p -> " ${SportMatcher.normalise(p)} " }.filter { w -> w.isNotBlank() } }
            // Channels are keyed by their trimmed, lower-case EPG id, and guide lookups use that
            // key as it is.
            val byEpg = channels.filter { it.epgId?.isNotBlank() == true }
                .groupBy { it.epgId!!.trim().lowercase(Locale.ROOT) }
            val all = mutableListOf<WatchMatch>()
            for ((epg, chans) in byEpg) {
                val entries = guide[epg] ?: continue
                // groupBy never makes an empty group, so ranked.first() always has a channel.
                val ranked = chans.sortedByDescending { SportMatcher.channelScore(it, favourites) }
                for (e in entries) {
                    // Entries that have already ended or start more than a day ahead are skipped.
                    if (e.end < now || e.start > now + DAY) continue
                    val hay = " ${SportMatcher.normalise(e.title)} "
                    // Items are tried in list order, so the highest item with a matching phrase
                    // claims the programme.
                    val item = itemWords.firstOrNull { (_, w) -> w.any { hay.contains(it) } }?.first ?: continue
                    all.add(WatchMatch(item, e, ranked.first(), ranked.drop(1)))
                }
            }
            // One row per (normalised title + kick-off); the best-scoring channel
            // is the default feed, the others become alternatives.
            val deduped = all.groupBy { "${SportMatcher.normalise(it.entry.title)}|${it.entry.start / 60_000}" }
                .map { (_, group) ->
                    val ranked = group.sortedByDescending { SportMatcher.channelScore(it.channel, favourites) }
                    // Losing rows give up their channel and their alternatives, merged with every
                    // alternative, with duplicates removed by uid.
                    ranked.first().copy(alternatives =
                        (ranked.drop(1).flatMap { c -> listOf(c.channel) + c.alternatives } + ranked.first().alternatives).distinctBy { it.uid })
                }
            val order = list.withIndex().associate { (i, it) -> it.id to i }
            fun WatchMatch.listPosition() = order[item.id] ?: 99
            // Live rows follow the viewer's list order, then start time, capped at 30.
            val live = deduped.filter { it.entry.isOn(now) }
                .sortedWith(compareBy({ it.listPosition() }, { it.entry.start }))
                .take(30)
            // Only strictly future starts, earliest first, capped at 40; anything already running
            // is left out.
            val later = deduped.filter { it.entry.start > now }.sortedBy { it.entry.start }.take(40)
            live to later
        }
        // Assigned after withContext returns, so the state changes on the caller's context.
        onNow = live; comingUp = later
        // Kick-off alert: anything starting within 5 minutes either side of now, once per match
        val starting = (later + live).firstOrNull {
            // Accepts starts within five minutes either side of now. alerted.add comes last, so a
            // key is only recorded for a match inside that window, and upcoming rows are checked
            // before live ones.
            it.entry.start - now < 5 * 60_000 && now - it.entry.start < 5 * 60_000
                && alerted.add("${SportMatcher.normalise(it.entry.title)}${it.entry.start / 60_000}")
        }
        if (starting != null) alert = starting
    }

    /**
     * Writes the whole list; optional fields are left out when null, and colours are stored as
     * strings that load() turns back into Longs.
     */
    private fun save() = prefs.edit().putString("items", buildJsonArray {
        items.forEach { add(buildJsonObject {
            put("id", it.id); put("label", it.label)
            put("phrases", buildJsonArray { it.phrases.forEach { p -> add(JsonPrimitive(p)) } })
            it.short?.let { s -> put("short", s) }; it.colour?.let { c -> put("colour", c.toString()) }
            it.textColour?.let { c -> put("textColour", c.toString()) }; it.teamKey?.let { k -> put("teamKey", k) }
        }) }
    }.toString()).apply()

    /**
     * When nothing is saved, it migrates followed teams, and a failing legacy load counts as none.
     * Any parse error or non-array value yields an empty list, and objects without an id are
     * dropped.
     */
    private fun load(app: Application): List<WatchItem> {
        val raw = prefs.getString("items", null)
        if (raw == null) {
            val legacy = runCatching { FollowedTeams(app).load() }.getOrDefault(emptyList())
            migrated = legacy.isNotEmpty()
            return legacy.map { t ->
                WatchItem("t-${t.key}", t.name, t.aliases.ifEmpty { listOf(t.name) },
                    t.short, t.colour, t.textColour, t.key)
            }
        }
        return runCatching {
            (Json.parseToJsonElement(raw) as JsonArray).mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                WatchItem(
                    id = o.str("id") ?: return@mapNotNull null,
                    label = o.str("label").orEmpty(),
                    phrases = (o["phrases"] as? JsonArray)?.mapNotNull { p -> (p as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
                    short = o.str("short"),
                    colour = o.str("colour")?.toLongOrNull(),
                    textColour = o.str("textColour")?.toLongOrNull(),
                    teamKey = o.str("teamKey"),
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun JsonObject.str(k: String) =
        (this[k] as? JsonPrimitive)?.contentOrNull

    companion object {
        /**
         * Milliseconds in 24 hours.
         */
        private const val DAY = 86_400_000L
    }
}
