/*
 * Fetches a URL on the IO dispatcher with the client's user agent and parses the whole body into a
 * JSON tree. A non-2xx status, a blank body and unparseable text are each reported as an
 * IOException.
 */
package com.fenvavio.tv.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

import okhttp3.Request

internal suspend fun XtreamClient.get(url: String): JsonElement = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", userAgent ?: UserAgents.current)
        .build()
    XtreamClient.http.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("Provider returned HTTP ${resp.code}")
        // The whole body is buffered as one string, unlike streamList, which reads tokens one at a
        // time.
        val body = resp.body?.string() ?: ""
        if (body.isBlank()) throw IOException("Provider returned an empty response")
        try {
            json.parseToJsonElement(body)
        } catch (e: Exception) {
            throw IOException("Provider sent something unexpected. Check the server address.")
        }
    }
}
