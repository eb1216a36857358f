package com.fenvavio.tv.data

import android.util.JsonReader
import android.util.JsonToken
import android.util.MalformedJsonException

import java.io.EOFException
import java.io.IOException
import java.io.InputStreamReader

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

/**
 * Read a stream-list endpoint with a streaming JSON reader.
 *
 * Android's [JsonReader] lets us take only the fields we actually use ([keys])
 * and stop at the first tree we can't read, so the recoverable part of the list
 * still comes through.
 *
 * Values we keep are coerced to Strings ([STRING], [NUMBER] as text, [BOOLEAN]
 * as "true"/"false"); everything else in each object is skipped.
 *
 * @param make  Turns one flattened field map (and its ordinal position) into an
 *              item, or null to drop it.
 */
internal suspend fun <T : Any> XtreamClient.streamList(
    url: String,
    keys: Set<String>,
    make: (fields: Map<String, String?>, ordinal: Int) -> T?,
): List<T> = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", userAgent ?: UserAgents.current)
        .build()
    val out = ArrayList<T>()
    XtreamClient.http.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw IOException("Provider returned HTTP ${resp.code}")
        val body = resp.body ?: throw IOException("Provider returned an empty response")
        val reader = JsonReader(InputStreamReader(body.byteStream(), Charsets.UTF_8))
        // Lenient mode lets the reader accept loosely formed JSON instead of failing on the first
        // deviation.
        reader.isLenient = true
        // Reused across entries — cleared per object rather than reallocated.
        val fields = HashMap<String, String?>(16)
        var ordinal = 0
        fun readItem() {
            // Clearing stops a key from the previous object leaking into this one when it's absent
            // here.
            fields.clear()
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                if (key !in keys) {
                    reader.skipValue()
                    continue
                }
                when (reader.peek()) {
                    // nextString returns a number in its source text form, so 7 arrives as "7".
                    JsonToken.STRING, JsonToken.NUMBER -> fields[key] = reader.nextString()
                    JsonToken.BOOLEAN -> fields[key] = reader.nextBoolean().toString()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // The ordinal advances even when make drops the item, so it counts objects read, not
            // items kept.
            make(fields, ordinal++)?.let(out::add)
        }
        try {
            try {
                // A top-level scalar or null falls through to an empty list without an error.
                when (reader.peek()) {
                    JsonToken.BEGIN_ARRAY -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            // Non-object elements are skipped and take no ordinal.
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) readItem() else reader.skipValue()
                        }
                        reader.endArray()
                    }
                    JsonToken.BEGIN_OBJECT -> {
                        // An object whose values are the items.
                        reader.beginObject()
                        while (reader.hasNext()) {
                            // The keys are discarded; items keep the object's iteration order.
                            reader.nextName()
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) readItem() else reader.skipValue()
                        }
                        reader.endObject()
                    }
                    else -> Unit
                }
            } catch (e: IllegalStateException) {
                // A syntax error leaves tokens unconsumed and the reader can't
                // recover cleanly. Keep whatever parsed and move on.
                if (out.isEmpty()) {
                    throw IOException("Provider sent something unexpected.")
                }
            } catch (e: MalformedJsonException) {
                // Malformed JSON partway through the list: the same.
                if (out.isEmpty()) throw IOException("Provider sent something unexpected.")
            } catch (e: EOFException) {
                // The stream was cut off mid-list. Keep the complete entries
                // already parsed; with nothing parsed there's no list at all,
                // so report that.
                if (out.isEmpty()) {
                    throw IOException("The list was cut off. Try again.")
                }
            }
        } finally {
            // A failure while closing the reader is ignored.
            runCatching { reader.close() }
        }
    }
    // After a mid-stream failure with at least one item parsed, this is a partial list.
    out
}
