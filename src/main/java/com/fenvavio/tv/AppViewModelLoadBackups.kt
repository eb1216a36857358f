/*
 * Loads each backup subscription in turn, keeping its client and a BackupSub entry keyed by
 * sub.id. The status goes from "Loading…" to ready with the live channel count, and then movies
 * and series are added. If live streams fail, the entry holds only an error status.
 */
package com.fenvavio.tv

import com.fenvavio.tv.data.Subscription
import com.fenvavio.tv.data.XtreamClient

internal suspend fun AppViewModel.loadBackups(others: List<Subscription>) {
    for (sub in others) {
        val client = XtreamClient(sub.credentials, sub.userAgent)
        backupClients[sub.id] = client
        // Keeps any earlier lists while only the status changes.
        backups[sub.id] = (backups[sub.id] ?: AppViewModel.BackupSub()).copy(status = "Loading…")
        try {
            // A login failure is ignored; the account is noted only on success.
            runCatching { client.login() }.getOrNull()?.let { noteAccount(sub.id, it) }
            val f = client.liveStreams().map { it.copy(subId = sub.id) }
            backups[sub.id] = AppViewModel.BackupSub(
                channels = f, status = "Backup ready · ${f.size} channels"
            )
            // VOD and series are optional: a failure leaves them empty
            val vod = runCatching { client.vodStreams().map { it.copy(subId = sub.id) } }.getOrDefault(emptyList())
            val se = runCatching { client.series().map { it.copy(subId = sub.id) } }.getOrDefault(emptyList())
            backups[sub.id] = backups[sub.id]!!.copy(movies = vod, series = se)
        } catch (e: Exception) {
            // This replaces any channels stored earlier for this subscription.
            backups[sub.id] = AppViewModel.BackupSub(status = "Couldn't load (${e.message ?: "error"})")
        }
    }
}
