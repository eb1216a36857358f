package com.fenvavio.tv

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenvavio.tv.data.AccountInfo
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.data.XtreamClient
import com.fenvavio.tv.player.LivePlayback
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.coroutines.launch

// Everything the screens need.
class AppViewModel(application: Application) : AndroidViewModel(application) {
    val prefs = Prefs(application)
    var client: XtreamClient? = null
        private set

    private val epg = mutableStateMapOf<String, List<EpgEntry>>()
    // From get_live_streams: the subscription's simultaneous-connection limit.
    private val connectionLimits = HashMap<String, Int>()

    private val mainScreens = mapOf(
        Screen.Home to "home", Screen.Programmes to "guide",
        Screen.Categories to "categories", Screen.Search to "search",
        Screen.Continue to "continue", Screen.Favourites to "favourites",
        Screen.Timers to "timers", Screen.Iptv to "live",
        Screen.Features to "features"
    )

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

    fun orderedMenu(): List<String> {
        val all = mainScreens.values.toList()
        // Saved order first, dropping ids no longer known, then any sections not yet ordered in
        // declared order.
        return menuOrder.filter { it in all } + all.filter { it !in menuOrder }
    }

    fun moveMenu(id: String, by: Int) {
        val order = orderedMenu().toMutableList()
        val from = order.indexOf(id)
        if (from < 0) return
        // Moves stop at either end instead of wrapping.
        val to = (from + by).coerceIn(0, order.lastIndex)
        order.removeAt(from); order.add(to, id)
        menuOrder = order
        prefs.menuOrder = order
    }

    fun resetMenu() {
        menuOrder = emptyList(); prefs.menuOrder = emptyList()
        menuHidden = emptySet(); prefs.menuHidden = emptySet()
    }

    // Which section opens on launch.
    var startScreen by mutableStateOf(prefs.startScreen)
        private set

    fun chooseStart(id: String) { startScreen = id; prefs.startScreen = id }

    private fun screenFor(id: String): Screen? = mainScreens.entries.firstOrNull { it.value == id }?.key

    // If the start section is hidden or unknown, fall back to the first
    // visible section.
    fun homeBase(): Screen {
        // "last" reopens the last screen, or home if none was saved.
        val preferred = if (startScreen == "last") prefs.lastScreen ?: "home" else startScreen
        val screen = screenFor(preferred)
        if (screen != null && preferred !in menuHidden && screen != Screen.Recordings) return screen
        val fallback = orderedMenu().firstOrNull { it !in menuHidden && it != "recordings" }
        return fallback?.let { screenFor(it) } ?: Screen.Home
    }

    fun goHome() {
        // Going home while already on the base screen asks to exit.
        if (screen == homeBase()) exitRequested = true else screen = homeBase()
    }

    var exitRequested by mutableStateOf(false)

    // Steps through categories that actually contain channels.
    fun cycleCategory(delta: Int = 1) {
        // The selected category stays in the list even when empty, so stepping starts from where
        // the user is.
        val kept = categoryList.filter { it.id == selectedCategoryId || channelCount(it.id) > 0 }
        if (kept.isEmpty()) return
        // An unknown selection counts as position 0.
        val index = kept.indexOfFirst { it.id == selectedCategoryId }.coerceAtLeast(0)
        // Double modulo so a negative delta wraps too: index 0, delta -1, size 3 gives ((-1 % 3) +
        // 3) % 3 = 2.
        selectedCategoryId = kept[((index + delta) % kept.size + kept.size) % kept.size].id
    }

    // If the chosen category shows no channels, fall back to all channels.
    fun ensureCategoryHasChannels() {
        // Only applies once channels are loaded.
        if (allChannels.isNotEmpty() && visibleChannels.isEmpty()) selectedCategoryId = "__all"
    }

    // Guide data first, the channel's own EPG otherwise; archived entries
    // that end before the first of those are put in front.
    fun programmesFor(channel: Channel): List<EpgEntry> {
        val fromGuide = channel.epgId?.trim()?.lowercase()?.let { guide[it] }
        val current = if (fromGuide.isNullOrEmpty()) epg[channel.uid] ?: emptyList() else fromGuide
        val archive = archiveEpg[channel.uid]
        if (!archive.isNullOrEmpty()) {
            // With no current entries, every archived entry is kept.
            val firstStart = current.firstOrNull()?.start ?: Long.MAX_VALUE
            return archive.filter { it.end <= firstStart } + current
        }
        return current
    }

    internal fun noteAccount(subId: String, account: AccountInfo) {
        // A limit that isn't a number leaves any earlier value for the subscription in place.
        account.maxConnections?.toIntOrNull()?.let { connectionLimits[subId] = it }
        serverClocks[subId] = account.serverOffsetMs to account.timezone
    }

    private val live = LivePlayback(application) { playError = it }

    private var returnScreen: Screen = Screen.Home

    private val archiveEpg = mutableStateMapOf<String, List<EpgEntry>>()
    private val archiveLoading = HashSet<String>()
    // Per subscription: the server's UTC offset and time zone name.
    private val serverClocks = HashMap<String, Pair<Long?, String?>>()

    fun loadArchiveEpg(channel: Channel) {
        if (!channel.hasArchive) return
        val id = channel.uid
        // archiveLoading stops a second request while one is in flight. A failure stores an empty
        // list, so the channel is not fetched again.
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
        // Zero or negative days count as 1. For 30 days: 14 * 86400 * 1000 = 1,209,600,000 ms.
        return days.coerceAtMost(14) * 86400 * 1000L
    }

    /**
     * The entry must have started over a minute ago and still lie inside the archive window.
     */
    fun canCatchUp(channel: Channel, entry: EpgEntry?, now: Long = System.currentTimeMillis()): Boolean =
        entry != null && channel.hasArchive && entry.start < now - 60_000 &&
            entry.start > now - archiveMs(channel)

    // Catch-up URLs carry the server's local time. An unknown zone name comes
    // back as GMT, and a reported offset wins over a zone that disagrees.
    private fun serverZone(subId: String?): TimeZone {
        // With no subscription id the empty key usually misses, giving no offset and no name.
        val (offset, name) = serverClocks[subId ?: activeSubscription?.id ?: ""] ?: (null to null)
        // getTimeZone returns GMT for ids it doesn't know, so GMT is kept only when it was asked
        // for by name.
        val named = name?.let { TimeZone.getTimeZone(it) }?.takeIf { it.id != "GMT" || name == "GMT" }
        return if (named == null || offset != null && named.getOffset(System.currentTimeMillis()).toLong() != offset) {
            // With neither a usable name nor an offset, the device's zone is used.
            if (offset != null) SimpleTimeZone(offset.toInt(), "server") else named ?: TimeZone.getDefault()
        } else named
    }

    fun catchupUrl(channel: Channel, startWall: Long, durationMin: Int, style: Int): String? {
        val c = clientFor(channel.subId) ?: return null
        // Locale.US keeps the digits ASCII on any device locale.
        val format = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        format.timeZone = serverZone(channel.subId)
        // Duration is clamped to 5–600 minutes.
        return c.catchupUrl(channel.streamId, format.format(Date(startWall)), durationMin.coerceIn(5, 600), style)
    }

    fun catchupSources(channel: Channel): List<Channel> = sourcesFor(channel).filter { it.hasArchive }

    var catchup by mutableStateOf<CatchupRequest?>(null)
        private set

    fun playCatchup(channel: Channel, entry: EpgEntry, from: Screen) {
        live.stop()
        // Two minutes of lead-in before the listed start.
        catchup = CatchupRequest(channel, entry.title, entry.start, entry.end, entry.start - 120_000, from)
        screen = Screen.Catchup
    }

    fun catchupFromPlayer(channel: Channel, entry: EpgEntry) {
        playCatchup(channel, entry, returnScreen)
    }

    fun joinLive(channel: Channel, from: Screen) {
        catchup = null
        play(channel, from)
    }
}
