package com.fenvavio.tv.record

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import androidx.compose.runtime.mutableStateListOf
import com.fenvavio.tv.data.XtreamClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Request

/**
 * Records streams as a series of `.ts` files.
 *
 * A recording is a folder holding one or more `part<n>.ts` files plus an `info.json`
 * with its parts, signal gaps and notes. Parts are written as the stream arrives and
 * are only marked `complete` once their source ends, so a recording can be read while
 * it is still being made.
 *
 * State is shared in a snapshot list so any screen can show live progress, while the
 * actual download runs on its own thread.
 */
object RecorderManager {

    /** Bytes estimated per hour of recording. */
    const val BYTES_PER_HOUR: Long = 3L * 1024 * 1024 * 1024

    /** Stop recording rather than fill a drive below this much free space. */
    private const val MIN_FREE = 300L * 1024 * 1024

    private lateinit var appContext: Context

    val recordings = mutableStateListOf<RecordingInfo>()
    private val jobs = HashMap<String, Job>()
    private val main = Handler(Looper.getMainLooper())
    private var loaded = false

    /** Short timeouts so a stalled stream is noticed within seconds. */
    private val http = XtreamClient.http.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun init(context: android.content.Context) {
        appContext = context.applicationContext
        // Only the first call loads from disk; later calls just replace the context.
        if (!loaded) { loaded = true; reload() }
    }

    /** Where recordings can be written. */
    fun volumes(): List<Volume> = appContext.getExternalFilesDirs("recordings")
        .filterNotNull()
        .mapNotNull { runCatching {
            // The folder is created so listing it works later; a volume that throws here is left
            // out.
            it.mkdirs()
            Volume(it, Environment.isExternalStorageRemovable(it))
        }.getOrNull() }

    fun reload() {
        val found = volumes().flatMap { volume ->
            volume.dir.listFiles()?.filter { it.isDirectory }?.mapNotNull { dir -> readInfo(dir) }
                .orEmpty()
        }
            // anything still marked active was cut off by process death
            .map { if (it.active && it.id !in jobs) it.copy(
                status = "stopped",
                notes = it.notes + "Stopped: the app or device restarted"
            ) else it }
        recordings.clear()
        recordings.addAll(found.sortedByDescending { it.startedAt })
    }

    fun get(id: String): RecordingInfo? = recordings.firstOrNull { it.id == id }

    /** The file backing one part, or null if there is no such part. */
    fun partFile(id: String, index: Int): File? {
        val r = get(id) ?: return null
        val part = r.parts.getOrNull(index) ?: return null
        return File(r.dir, part.file)
    }

    /** Whether the part is still being written. */
    fun isGrowing(id: String, index: Int): Boolean =
        get(id)?.takeIf { it.active }?.parts?.getOrNull(index)?.let { !it.complete } ?: false

    /**
     * Start recording. [sources] are tried in order, moving on to the next one after
     * repeated failures. [endAt] in epoch millis.
     */
    fun start(title: String, channel: String, sources: List<RecSource>, endAt: Long, volume: Volume): String {
        // The id is the start time in base 36, which also names the folder.
        val id = System.currentTimeMillis().toString(36)
        val dir = File(volume.dir, "rec_$id")
        dir.mkdirs()
        val info = RecordingInfo(
            id, dir, title, channel, System.currentTimeMillis(), endAt, 0, "recording",
            emptyList(), emptyList(), emptyList()
        )
        // New recordings go first, matching the newest-first order that reload sorts into.
        recordings.add(0, info)
        writeInfo(info)
        val job = Job(info, sources)
        jobs[id] = job
        // The job is registered before the service update, so the count it reads already includes
        // this recording.
        RecordingService.update(appContext)
        job.start()
        return id
    }

    fun stop(id: String) { jobs[id]?.requestStop() }

    fun delete(id: String) {
        stop(id)
        // Out of the job list, the job's last publish doesn't add the recording back.
        val job = jobs.remove(id)
        val r = get(id) ?: return
        recordings.remove(r)
        // Files are removed on a separate thread so deleting large parts does not block the
        // caller, once the job has written its last info file.
        Thread { job?.join(); r.dir.deleteRecursively() }.start()
    }

    /** How many recordings are running right now. */
    fun activeCount(): Int = jobs.size

    /** Titles of running recordings. */
    fun activeTitles(): List<String> = jobs.values.map { it.title }

    // -- internals -------------------------------------------------------------

    private fun publish(info: RecordingInfo) {
        // The snapshot list is changed only on the main thread.
        main.post {
            val i = recordings.indexOfFirst { it.id == info.id }
            if (i >= 0) recordings[i] = info else if (info.id in jobs) recordings.add(0, info)
        }
    }

    private fun finished(id: String) {
        // Jobs are removed on the main thread, the same thread that adds them.
        main.post { jobs.remove(id); RecordingService.update(appContext) }
    }

    private fun writeInfo(r: RecordingInfo) {
        val json = buildJsonObject {
            put("id", r.id)
            put("title", r.title)
            put("channel", r.channel)
            put("startedAt", r.startedAt)
            put("endAt", r.endAt)
            put("finishedAt", r.finishedAt)
            put("status", r.status)
            put("parts", buildJsonArray {
                r.parts.forEach { add(buildJsonObject {
                    put("file", it.file); put("startedAt", it.startedAt); put("bytes", it.bytes)
                    put("complete", it.complete); put("source", it.source)
                }) }
            })
            put("gaps", buildJsonArray {
                r.gaps.forEach { (a, b) -> add(buildJsonArray { add(JsonPrimitive(a)); add(JsonPrimitive(b)) }) }
            })
            put("notes", buildJsonArray { r.notes.forEach { add(JsonPrimitive(it)) } })
        }
        // Writing to a temporary file and renaming it means info.json is replaced whole and never
        // left partly written; any failure is ignored.
        runCatching {
            val tmp = File(r.dir, "info.json.tmp")
            tmp.writeText(json.toString())
            tmp.renameTo(File(r.dir, "info.json"))
        }
    }

    private fun readInfo(dir: File): RecordingInfo? = runCatching {
        // A missing or unreadable info.json, or one without an id, makes this null, so that folder
        // is skipped.
        val o = Json.parseToJsonElement(File(dir, "info.json").readText()).jsonObject
        fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
        RecordingInfo(
            id = s("id")!!,
            dir = dir,
            title = s("title").orEmpty(),
            channel = s("channel").orEmpty(),
            startedAt = s("startedAt")?.toLongOrNull() ?: 0,
            endAt = s("endAt")?.toLongOrNull() ?: 0,
            finishedAt = s("finishedAt")?.toLongOrNull() ?: 0,
            status = s("status") ?: "complete",
            parts = (o["parts"] as? JsonArray).orEmpty().mapNotNull {
                val p = it as? JsonObject ?: return@mapNotNull null
                fun ps(k: String) = (p[k] as? JsonPrimitive)?.contentOrNull
                RecPart(
                    file = ps("file") ?: return@mapNotNull null,
                    startedAt = ps("startedAt")?.toLongOrNull() ?: 0,
                    bytes = ps("bytes")?.toLongOrNull() ?: 0,
                    complete = true,   // a part listed at rest is finished by definition
                    source = ps("source") ?: ""
                )
            },
            gaps = (o["gaps"] as? JsonArray).orEmpty().mapNotNull {
                val pair = it as? JsonArray ?: return@mapNotNull null
                val a = (pair.getOrNull(0) as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
                val b = (pair.getOrNull(1) as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
                // Gap entries that are not a pair of two numbers are dropped.
                if (a != null && b != null) a to b else null
            },
            notes = (o["notes"] as? JsonArray).orEmpty().mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull
            }
        )
    }.getOrNull()

    // -- the download -----------------------------------------------------------

    private class Job(start: RecordingInfo, val sources: List<RecSource>) : Thread("shedtv-record") {
        @Volatile private var stopped = false
        @Volatile private var call: Call? = null
        @Volatile private var info: RecordingInfo = start
        val title get() = info.title

        // The flag is set before cancelling so the download thread sees done() as true when the
        // cancelled read throws.
        fun requestStop() { stopped = true; runCatching { call?.cancel() } }

        private fun note(text: String) {
            val stamp = java.text.SimpleDateFormat("HH:mm", java.util.Locale.UK).format(java.util.Date())
            // Only the newest 30 notes are kept.
            info = info.copy(notes = (info.notes + "$stamp $text").takeLast(30))
        }

        // True once a stop is requested or the end time has passed.
        private fun done() = stopped || System.currentTimeMillis() >= info.endAt

        /** Downloads until the end time or a stop, retrying and switching sources on failures. */
        override fun run() {
            // With no sources the loop never runs, the recording has no parts and finishes as
            // "failed".
            if (sources.isEmpty()) note("No source to record from")
            var idx = 0
            var failsOnThisSource = 0
            var partCount = 0
            var part: RecPart? = null
            var gapStart: Long? = null
            var lastPublish = 0L
            outer@ while (!done() && sources.isNotEmpty()) {
                val source = sources[idx]
                var out: FileOutputStream? = null
                try {
                    val req = Request.Builder()
                        .url(source.url)
                        .header("User-Agent", source.userAgent)
                        .build()
                    // The call is kept so requestStop can cancel it from another thread; that
                    // makes a blocked connect or read throw, and because done() is then true no
                    // loss is noted.
                    http.newCall(req).also { call = it }.execute().use { response ->
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                        val type = response.header("Content-Type").orEmpty()
                        // an error page or playlist is not video and must not be recorded as one
                        if (type.contains("text/html") || type.contains("json"))
                            throw IOException("provider sent a web page, not video")
                        val body = response.body?.byteStream() ?: throw IOException("empty reply")
                        val buf = ByteArray(65424)
                        var sinceSpaceCheck = 0L
                        while (!done()) {
                            val n = body.read(buf)
                            // End of stream counts as a failure: the part is closed and the loop
                            // retries, opening a new part when data returns.
                            if (n < 0) throw IOException("stream ended")
                            if (n == 0) continue
                            // a new part is only opened once data has arrived
                            if (part == null) {
                                val now = System.currentTimeMillis()
                                // A gap runs from the first failure to the first byte that arrives
                                // afterwards, so time spent on retries and source switches falls
                                // inside one gap.
                                gapStart?.let { info = info.copy(gaps = info.gaps + (it to now)) }
                                partCount++
                                gapStart = null
                                // The failure count resets only once data arrives, so a source
                                // that connects but sends nothing still moves towards the switch.
                                failsOnThisSource = 0
                                val created = RecPart("part$partCount.ts", now, 0, false, source.label)
                                out = FileOutputStream(File(info.dir, created.file))
                                info = info.copy(parts = info.parts + created)
                                note(if (partCount == 1) "Recording from ${source.label}" else "Back on ${source.label}")
                                part = created
                            }
                            out!!.write(buf, 0, n)
                            val p = part!!
                            part = p.copy(bytes = p.bytes + n)
                            // The part being written is always the last entry in parts, so
                            // dropping the last entry and appending the updated copy replaces it
                            // in place.
                            info = info.copy(parts = info.parts.dropLast(1) + part!!)
                            sinceSpaceCheck += n
                            // Free space is checked roughly every 8 MiB written rather than on
                            // every read.
                            if (sinceSpaceCheck > 8L * 1024 * 1024) {
                                sinceSpaceCheck = 0
                                // If free space cannot be read, recording carries on as if space
                                // were unlimited.
                                val free = runCatching { StatFs(info.dir.path).availableBytes }.getOrDefault(Long.MAX_VALUE)
                                if (free < MIN_FREE) { note("Stopped: storage nearly full"); stopped = true }
                            }
                            val now = System.currentTimeMillis()
                            // Progress is published at most once every 2 s.
                            if (now - lastPublish > 2_000) {
                                lastPublish = now
                                publish(info)
                                // info.json is rewritten about every 10 s
                                if (now % 10_000 < 2_100) writeInfo(info)
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (!done()) {
                        // Only the first failure of an outage sets the start, so repeated retries
                        // extend one gap rather than opening several.
                        if (gapStart == null) gapStart = System.currentTimeMillis()
                        note("Lost ${source.label}: ${e.message ?: "error"}")
                        failsOnThisSource++
                    }
                } finally {
                    // The file is closed on every attempt, whether it ended in success, failure or
                    // a stop.
                    runCatching { out?.close() }
                    // close the part whether we moved on or are stopping
                    part?.let {
                        info = info.copy(parts = info.parts.dropLast(1) + it.copy(complete = true))
                        part = null
                    }
                    publish(info); writeInfo(info)
                }
                if (done()) break@outer
                // repeated failures back off; after three the next source is tried
                if (failsOnThisSource >= 3) {
                    idx = (idx + 1) % sources.size
                    failsOnThisSource = 0
                    note("Trying ${sources[idx].label}")
                    // Waiting 10 s after returning to the first source keeps a full round of
                    // failing sources from looping without a pause.
                    if (idx == 0) pause(10_000)
                } else {
                    // The wait grows with failures on this source: one failure waits 2 s, two wait
                    // 5 s, three or more wait 10 s; coerceIn keeps a count of 0 at the first
                    // entry.
                    pause(longArrayOf(2_000, 5_000, 10_000)[(failsOnThisSource - 1).coerceIn(0, 2)])
                }
            }
            // A gap still open at the end is recorded only if something was recorded before it.
            gapStart?.let {
                if (info.parts.isNotEmpty()) info = info.copy(gaps = info.gaps + (it to System.currentTimeMillis()))
            }
            // A recording with no parts failed; one stopped before its end time, including for low
            // storage, is "stopped"; anything else is complete.
            val status = when {
                info.parts.isEmpty() -> "failed"
                stopped && System.currentTimeMillis() < info.endAt -> "stopped"
                else -> "complete"
            }
            // Every part is marked complete once the download has ended.
            info = info.copy(
                finishedAt = System.currentTimeMillis(), status = status,
                parts = info.parts.map { it.copy(complete = true) }
            )
            publish(info); writeInfo(info); finished(info.id)
        }

        private fun pause(ms: Long) {
            val until = System.currentTimeMillis() + ms
            // Sleeping in 250 ms steps lets a stop or the end time cut the wait short.
            while (!done() && System.currentTimeMillis() < until) sleep(250)
        }
    }

    /** One place recordings can be written: device storage or an attached drive. */
    data class Volume(val dir: File, val removable: Boolean) {
        val label get() = if (removable) "USB / SD card" else "This device"
        /**
         * A volume whose space cannot be read reports 0 free bytes.
         */
        val freeBytes: Long get() = runCatching { StatFs(dir.path).availableBytes }.getOrDefault(0)
    }
}
