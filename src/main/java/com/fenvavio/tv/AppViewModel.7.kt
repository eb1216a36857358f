package com.fenvavio.tv

import android.app.Application
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import com.fenvavio.tv.data.Category
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.ChannelNames
import com.fenvavio.tv.data.Credentials
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.data.SportMatcher
import com.fenvavio.tv.data.Subscription
import com.fenvavio.tv.data.XtreamClient
import com.fenvavio.tv.player.LivePlayback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    internal var client: XtreamClient? = null
    internal val prefs = Prefs(application)

    // Screen to go back to when leaving a player.
    private var returnScreen: Screen = Screen.Live

    private var catchupChannels: List<Channel> by mutableStateOf(emptyList())

    // Backup subscriptions and their clients, keyed by subscription id.
    private val backups = SnapshotStateMap<String, BackupSub>()
    internal val backupClients = HashMap<String, XtreamClient>()

    // Categories of the active subscription.
    private var categories: List<Category> by mutableStateOf(emptyList())
    private val categoryOrderState = mutableStateOf<List<String>>(emptyList())
    var categoryOrder: List<String>
        get() = categoryOrderState.value
        internal set(value) { categoryOrderState.value = value }
    /**
     * Categories missing from the saved order come first, in source order, then the saved ones by
     * saved position. With order [b, a] and categories [a, b, c] this gives [c, b, a]. It
     * recomputes when either list changes.
     */
    private val orderedCategoriesState = derivedStateOf {
        val idx = categoryOrder.withIndex().associate { (i, id) -> id to i }
        categories.sortedBy { it.id in idx } .let { cats ->
            val (known, unknown) = cats.partition { it.id in idx }
            // The !! holds because known only contains ids present in idx.
            unknown + known.sortedBy { idx[it.id]!! }
        }
    }
    private val orderedCategories: List<Category> get() = orderedCategoriesState.value

    private var searchQueryState = mutableStateOf("")
    private var liveRewindState = mutableStateOf(false)
    private var previewEnabledState = mutableStateOf(true)
    private var stay50HzState = mutableStateOf(false)
    private var animationsState = mutableStateOf(true)

    val live = LivePlayback(application)

    fun setCategoriesHidden(ids: Collection<String>, hidden: Boolean) {
        hiddenCategories = if (hidden) hiddenCategories + ids else hiddenCategories - ids.toSet()
        activeSubscription?.let { prefs.setHiddenCategories(it.id, hiddenCategories) }
        // If the selected category was just hidden, the selection falls back to "__all".
        if (selectedCategoryId in hiddenCategories) {
            selectedCategoryId = "__all"
        }
    }

    fun categoryChannelCount(id: String): Int = allChannels.count { it.categoryId == id }

    fun moveCategory(id: String, delta: Int) {
        val list = orderedCategories.map { it.id }.toMutableList()
        val from = list.indexOf(id)
        if (from < 0) return
        // The target is clamped to the list bounds. In a 5-item list, moving from index 1 by -3
        // lands at 0.
        val to = (delta + from).coerceIn(0, list.lastIndex)
        // A move clamped back onto its own slot changes nothing and writes no prefs.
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

    val currentChannel: Channel? get() = playlist.getOrNull(playingIndex)

    var searchQuery: String
        get() = searchQueryState.value
        set(value) { searchQueryState.value = value }

    fun turnPreview(on: Boolean) {
        previewEnabled = on
        prefs.setPreview(on)
        // Turning preview off stops it, but not while the full player is showing.
        if (!on && screen != Screen.Player) live.stop()
    }

    fun setStay50HzEnabled(on: Boolean) {
        stay50Hz = on
        prefs.setStay50Hz(on)
    }

    fun onScreenShown(s: Screen) {
        // The full player keeps playing. Elsewhere, preview survives only on Live and Guide, and
        // only while preview is enabled.
        if (s != Screen.Player && (!previewEnabled || (s != Screen.Live && s != Screen.Guide))) live.stop()
        holdDownloadsFor(s)
    }

    override fun onCleared() {
        live.release()
        super.onCleared()
    }

    var previewEnabled: Boolean
        get() = previewEnabledState.value
        private set(value) { previewEnabledState.value = value }

    var stay50Hz: Boolean
        get() = stay50HzState.value
        private set(value) { stay50HzState.value = value }

    var animations: Boolean
        get() = animationsState.value
        private set(value) { animationsState.value = value }

    fun setAnimationsEnabled(on: Boolean) {
        animations = on
        prefs.setAnimations(on)
    }

    var liveRewind: Boolean
        get() = liveRewindState.value
        private set(value) { liveRewindState.value = value }

    fun setLiveRewindEnabled(on: Boolean) {
        liveRewind = on
        prefs.setLiveRewind(on)
    }

    val categoryList: List<Category> get() = orderedCategories

    val channels: List<Channel> get() = allChannels

    suspend fun search(query: String): SearchResults =
        withContext(Dispatchers.Default) {
            SearchResults(epgPrograms, cachedFixtures, upcomingFixtures)
        }

    fun sourcesFor(channel: Channel): List<Channel> {
        // For an active-subscription channel, the matching stream id in allChannels is used, or
        // the channel itself if none matches.
        val base = if (channel.subId == null) {
            allChannels.firstOrNull { it.streamId == channel.streamId } ?: channel
        } else channel

        val sameNamed = if (mergeQualities) {
            val key = ChannelNames.key(base.name)
            allChannels.filter { ChannelNames.key(it.name) == key }
        } else emptyList()

        // Same channel under different names, tied together by the EPG guide id.
        val epgId = base.epgId?.trim()?.lowercase().takeIf { !it.isNullOrEmpty() }
        // EPG ids compare trimmed and lowercased. Names containing "+1" are excluded.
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

        // Base is always first, so the list is never empty. It holds at most 5 aliases and 4
        // fallbacks.
        return (listOf(base) + allAliasesCandidates.take(5) + fallbackCandidates.take(4))
            .take(10)
    }

    fun isPreviewing(channel: Channel): Boolean {
        val current = live.currentStreamId ?: return false
        return sourcesFor(channel).any { it.uid == current }
    }

    fun preview(channel: Channel) {
        if (!previewEnabled) return
        val current = live.currentStreamId
        // If one of this channel's sources is already playing, the stream is not restarted.
        if (current != null && sourcesFor(channel).any { it.uid == current }) return
        
        val mainSource = sourcesFor(channel).first()
        val url = streamUrl(mainSource) ?: return
        live.start(url, mainSource.uid, liveRewind, true, agentFor(mainSource.subId))
    }

    fun jumpToChannel(channel: Channel) {
        // Jumping from inside a player keeps the screen that opened the player as the return
        // target.
        val from = if (screen == Screen.Player || screen == Screen.VodPlayer) returnScreen else screen
        play(channel, from)
    }

    fun saveSubscription(name: String, credentials: Credentials) {
        val editing = editingSubscription
        // A new subscription gets a fresh id. When editing, the existing id is kept.
        val subscription = editing ?: Subscription(Prefs.newId(), "", "", "", "")
        // A blank name keeps the edited name, or becomes "Subscription N" with N one past the
        // current count.
        val subName = name.ifBlank { editing?.name ?: "Subscription ${subscriptions.size + 1}" }
        // Playlist sources are normalised as a full URL, Xtream sources as a server address.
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

    fun cancelEdit() {
        error = null
        editingSubscription = null
        // Cancelling returns to Settings only when a session is connected.
        screen = if (client != null) Screen.Settings else Screen.Login
    }

    fun switchSubscription(sub: Subscription) {
        // Nothing is done when this subscription is already active and connected.
        if (sub.id == activeSubscription?.id && client != null) return
        connect(sub, false)
    }

    fun removeSubscription(sub: Subscription) {
        subscriptions = subscriptions.filterNot { it.id == sub.id }
        prefs.setSubscriptions(subscriptions)
        backups.remove(sub.id)
        backupClients.remove(sub.id)
        // Removing the active subscription ends its session. The first remaining one is connected,
        // or Login is shown if none remain.
        if (sub.id == activeSubscription?.id) {
            clearSession()
            activeSubscription = null
            prefs.setActiveId(null)
            val next = subscriptions.firstOrNull()
            if (next != null) connect(next)
            else screen = Screen.Login
        }
    }
}
