/*
 * Signs a subscription in through an Xtream client, retrying only network-type failures, then
 * switches the view model to that subscription's saved preferences and its live categories and
 * channels. On any failure it restores the previous user agent, records an error and routes to
 * downloads, settings or the subscription editor, depending on finished downloads, an earlier
 * session and how many subscriptions exist.
 */
package com.fenvavio.tv

import com.fenvavio.tv.data.Subscription
import com.fenvavio.tv.data.UserAgents
import com.fenvavio.tv.data.XtreamClient
import com.fenvavio.tv.download.DownloadManager
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.delay

/**
 * Internal function used to login and fetch channel data from the Xtream Codes API.
 */
internal suspend fun AppViewModel.connect(sub: Subscription, attempts: Int, saveOnSuccess: Boolean, previous: Subscription?, hadSession: Boolean) {
    try {
        UserAgents.current = sub.userAgent
        val client = XtreamClient(sub.credentials)
        loadingMessage = "Signing in to ${sub.name}…"
        // Retry transient network failures before showing an error.
        var attempt = 1
        // With attempts = 3, a login that times out twice then succeeds runs three times and waits
        // 8 seconds in total; attempts of 1 or less never retries.
        while (true) {
            try { noteAccount(sub.id, client.login()); break } catch (e: Exception) {
                val transient = e is UnknownHostException || e is ConnectException || e is SocketTimeoutException
                if (!transient || attempt >= attempts) throw e
                attempt++
                loadingMessage = "Waiting for the network…"; delay(4000)
            }
        }
        clearSession()
        if (saveOnSuccess) { persist(sub) }
        activeSubscription = sub; prefs.activeId = sub.id
        favourites = prefs.favourites(sub.id); lockedCategories = prefs.locked(sub.id)
        loadKids()
        hiddenCategories = prefs.hiddenCategories(sub.id); categoryOrder = prefs.categoryOrder(sub.id)
        editingSubscription = null
        loadingMessage = "Loading channels…"
        val cats = client.liveCategories()
        val channels = client.liveStreams()
        // Thrown after the session was cleared and the subscription made active, so the catch
        // below still routes away from an empty account.
        if (channels.isEmpty()) { throw IllegalStateException("No live channels found on this account.") }
        this.client = client; categories = cats; allChannels = channels
        // Drops favourites whose stream ids are not among this account's channels.
        favourites = favourites.filter { f -> channels.any({ c -> c.streamId == f }) }.toSet()
        selectedCategoryId = CAT_ALL; screen = homeBase(); loadGuide(false); loadBackups()
    } catch (e: Exception) {
        error = "${sub.name}: ${e.message ?: "couldn't connect to the provider."}"
        UserAgents.current = previous?.userAgent ?: UserAgents.DEFAULT
        // Offline without an earlier session but with finished downloads? Open the downloads instead of a dead-end.
        val offline = (e is UnknownHostException || e is ConnectException || e is SocketTimeoutException)
        // Only with no earlier session and at least one download marked "done" does an offline
        // failure open downloads, skipping the screen choice below.
        if (offline && !hadSession && DownloadManager.items.any { it.status == "done" }) {
            this.offline = true; screen = Screen.Downloads; return
        }
        screen = if (saveOnSuccess) Screen.EditSubscription else if (hadSession || subscriptions.size > 1) Screen.Settings else Screen.EditSubscription.also { editingSubscription = sub }
    }
}
