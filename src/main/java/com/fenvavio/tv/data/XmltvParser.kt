package com.fenvavio.tv.data

import android.util.Xml
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.xmlpull.v1.XmlPullParser

/**
 * Streaming XMLTV parser. Programmes outside the requested window or outside
 * the channel set are skipped as we go.
 */
object XmltvParser {

    // XMLTV time format: yyyyMMddHHmmss plus a numeric timezone offset.
    private val withOffset = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
    private val utc = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Flags a fixture by its title shape ("Home v Away", "Home vs Away").
     */
    private val fixtureTitle =
        Regex("""\s(?:v|vs|vs\.|versus)\s""", RegexOption.IGNORE_CASE)

    /**
     * Parse [file] keeping, per channel id, the programmes overlapping [from, to]:
     *  - every one whose start is not after [fullUntil] (default [to]), and
     *  - beyond [fullUntil], only FIXTURES (by title).
     */
    fun parse(
        file: File,
        ids: Set<String>,
        from: Long,
        to: Long,
        fullUntil: Long = to,
    ): Map<String, List<EpgEntry>> {
        val out = HashMap<String, MutableList<EpgEntry>>()

        open(file).use { stream ->
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(stream, null)

            var channel: String? = null
            var start = 0L
            var end = 0L
            var title: String? = null
            var desc: String? = null

            try {
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    when (event) {
                        XmlPullParser.START_TAG -> when (parser.name) {
                            "programme" -> {
                                channel = parser.getAttributeValue(null, "channel")
                                    ?.trim()?.lowercase(Locale.ROOT)
                                // Ids are trimmed and lowercased before lookup, so [ids] must
                                // already be lowercase to match.
                                if (channel != null && channel in ids) {
                                    start = parseTime(parser.getAttributeValue(null, "start"))
                                    // A missing or unreadable time parses to 0, which fails the
                                    // start > 0 check below.
                                    end = parseTime(parser.getAttributeValue(null, "stop"))
                                    // Discard anything outside the window early, so its
                                    // title and description are never read.
                                    val inWindow = start > 0 && end > start && end >= from && start <= to
                                    if (!inWindow) channel = null
                                    // Clear the text left by the previous programme. Only the
                                    // first title and desc inside this one are read.
                                    title = null
                                    desc = null
                                } else {
                                    channel = null
                                }
                            }
                            "title" -> if (channel != null && title == null) title = parser.nextText()
                            "desc" -> if (channel != null && desc == null) desc = parser.nextText()
                        }
                        XmlPullParser.END_TAG -> if (parser.name == "programme" && channel != null) {
                            // Keep every programme up to fullUntil; after that only fixtures (by title).
                            val full = start <= fullUntil
                            val fixture = (title ?: "").contains(fixtureTitle)
                            if (full || fixture) {
                                out.getOrPut(channel) { mutableListOf() }.add(
                                    EpgEntry(
                                        title?.trim().orEmpty().ifEmpty { "No information" },
                                        desc?.trim()?.take(500).orEmpty(),
                                        start,
                                        end,
                                    )
                                )
                            }
                            // With no channel set, title and desc tags outside a kept programme
                            // are ignored.
                            channel = null
                        }
                    }
                    event = parser.next()
                }
            } catch (e: Exception) {
                // Truncated/partial file: keep what we already collected rather
                // than throwing the whole guide away.
                if (out.isEmpty()) throw e
            }
        }

        return out.mapValues { (_, list) -> list.tidy() }
    }

    /**
     * Sorts by start and drops anything that starts more than a minute before
     * the previously kept programme ends.
     */
    private fun MutableList<EpgEntry>.tidy(): List<EpgEntry> {
        // The sort is stable, so of two entries with the same start the one first in the file is
        // kept, unless the earlier lasts under a minute.
        if (size > 1) sortBy { it.start }
        val kept = ArrayList<EpgEntry>(size)
        for (entry in this) {
            val last = kept.lastOrNull()
            // Each entry is compared only with the last kept one, so a dropped entry never pushes
            // the limit on. If the last entry ends at 10:00, the next is kept from 09:59:00 and
            // dropped at 09:58:59.
            if (last != null && entry.start < last.end - 60_000 /* >1 min overlap */) continue
            kept.add(entry)
        }
        return kept
    }

    /** `yyyyMMddHHmmss +0100` → epoch millis; 0 on any parse failure. */
    private fun parseTime(raw: String?): Long {
        val s = raw?.trim().orEmpty()
        if (s.length < 14) return 0L
        return try {
            // Anything past 15 characters is taken to carry an offset, as in "20240101120000
            // +0100" (20 characters). A bare 14-digit time, or one with a trailing space, is read
            // as UTC.
            if (s.length > 15) withOffset.parse(s)?.time ?: 0L
            else utc.parse(s.substring(0, 14))?.time ?: 0L
        } catch (e: Exception) {
            // Fall back to treating the first 14 digits as UTC.
            try {
                utc.parse(s.substring(0, 14))?.time ?: 0L
            } catch (e1: Exception) {
                0L
            }
        }
    }

    /** Open a .gz or plain XMLTV file as a stream. */
    private fun open(file: File): InputStream {
        val raw = BufferedInputStream(FileInputStream(file), 64 * 1024)
        // Peek at the first two bytes and rewind, so the XML parser still reads from the start. An
        // empty or one-byte file reads -1 and is opened as plain text.
        raw.mark(2)
        val b0 = raw.read()
        val b1 = raw.read()
        raw.reset()
        // 0x1f 0x8b is the gzip magic number.
        return if (b0 == 0x1f && b1 == 0x8b) {
            // A corrupt gzip header throws here; the file is closed before the error goes on.
            BufferedInputStream(try { GZIPInputStream(raw) } catch (e: IOException) { raw.close(); throw e }, 64 * 1024)
        } else {
            raw
        }
    }
}
