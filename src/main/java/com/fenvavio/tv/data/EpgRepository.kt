/*
 * Returns guide programmes per channel from a per-subscription cache file, downloading first when
 * forced or when the cache is missing, stale or too small. Progress messages go out before any
 * download and before parsing, and the file plus a time window goes to XmltvParser.
 */
package com.fenvavio.tv.data

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Downloads and caches the provider's XMLTV guide, then parses out the programmes
 * for the requested channels around the current time.
 */
class EpgRepository(private val context: Context) {

    suspend fun load(
        client: XtreamClient,
        subscriptionId: String,
        channelIds: Set<String>,
        force: Boolean,
        progress: suspend (String) -> Unit,
    ): Map<String, List<EpgEntry>> = withContext(Dispatchers.IO) {
        // Each subscription gets its own cache file, so one provider's guide is never read for
        // another.
        val cache = File(context.cacheDir, "guide-$subscriptionId.xml")
        // A cache of 1024 bytes or less counts as stale, so a truncated guide is fetched again.
        val isFresh = cache.exists() &&
            cache.length() > 1024 &&
            (System.currentTimeMillis() - cache.lastModified()) < MAX_AGE_MS

        if (force || !isFresh) {
            progress("Downloading TV guide…")
            download(client.xmltvUrl(), cache)
        }

        progress("Reading TV guide…")
        val now = System.currentTimeMillis()
        // All three bounds come from one now reading: three hours back, one week ahead and 36
        // hours ahead.
        XmltvParser.parse(
            cache,
            channelIds,
            now - PAST_MS,
            now + WEEK_MS,
            now + FUTURE_MS,
        )
    }

    private fun download(url: String, target: File) {
        // Writing to a .part file first leaves the existing cache untouched if the request or the
        // size check throws.
        val temp = File(target.parentFile, target.name + ".part")
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", UserAgents.current)
            .build()
        XtreamClient.http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("guide download failed (HTTP ${response.code})")
            val body = response.body ?: throw IOException("guide download was empty")
            temp.outputStream().use { out -> body.byteStream().copyTo(out, 64 * 1024) }
        }
        if (temp.length() < 100) throw IOException("provider sent an empty guide")
        // If renaming fails, the temp file is copied over the target and then deleted.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    }

    companion object {
        private const val MAX_AGE_MS = 8 * 60 * 60 * 1000L      // refetch guide if older than 8h
        const val PAST_MS = 3 * 60 * 60 * 1000L
        const val FUTURE_MS = 36 * 60 * 60 * 1000L
        const val WEEK_MS = 7 * 24 * 60 * 60 * 1000L
    }
}
