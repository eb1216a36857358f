package com.fenvavio.tv.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.DocumentsContract
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.fenvavio.tv.data.XtreamClient
import com.fenvavio.tv.record.RecordingService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/// Offline downloads: a serial queue that writes each item to a file. The UI mutates the
/// state on the Main thread; the worker thread reads it through snapshot() and posts its
/// updates back to Main.
object DownloadManager {
    val items = mutableStateListOf<DownloadItem>()

    /// Why the active download is paused by policy (online / Wi-Fi / holdSub) — shown in the UI.
    private val waitingState = mutableStateOf<String?>(null)
    val waiting: String? get() = waitingState.value
    private fun setWaiting(s: String?) { waitingState.value = s }

    /// Wi-Fi only by default. Read by the worker, set from the settings UI.
    @Volatile var wifiOnly = true

    /// Subscription whose downloads are parked while its single connection is used by a stream.
    @Volatile var holdSub: String? = null

    @Volatile private var currentId: String? = null
    @Volatile private var call: Call? = null
    private var worker: Thread? = null
    private val lock = Object()
    private val main = Handler(Looper.getMainLooper())
    private val http: OkHttpClient = XtreamClient.http.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS) // no total-call timeout — movies run for hours
        .build()

    private lateinit var ctx: Context
    fun init(context: Context) {
        // Repeat calls are ignored; only the first context is kept.
        if (::ctx.isInitialized) return
        ctx = context.applicationContext
        load()
        kick()
    }

    val busy: Boolean get() = items.any { it.status == "queued" || it.status == "downloading" }

    /// Title of the item currently marked as downloading (with the episode label for
    /// episodes), or null when none is.
    fun activeTitle(): String? =
        items.firstOrNull { it.status == "downloading" }?.let { it.title + if (it.kind == "episode") " " + it.subtitle.substringBefore(" · ") else "" }

    // -- UI-facing ops (main thread) --------------------------------------------------

    /// First entry for this title, whatever its state — callers read
    /// status/message to tell "actively downloading" from "paused / gave up".
    fun find(historyId: String): DownloadItem? = items.firstOrNull { it.historyId == historyId }

    /// Exact item by download id (as opposed to find(), which is keyed by the movie/episode
    /// it downloads).
    fun get(id: String): DownloadItem? = items.firstOrNull { it.id == id }

    data class Volume(val dir: File, val removable: Boolean) {
        val label: String get() = if (removable) "USB / SD card" else "This device"
        /**
         * 0 when the path can't be queried.
         */
        val freeBytes: Long get() = runCatching { StatFs(dir.path).availableBytes }.getOrDefault(0)
    }

    /// App storage directories the system exposes — removable ones are USB drives / SD cards.
    fun volumes(): List<Volume> =
        (ctx.getExternalFilesDirs("downloads").filterNotNull()).mapNotNull { dir ->
            runCatching { dir.mkdirs(); Volume(dir, Environment.isExternalStorageRemovable(dir)) }.getOrNull()
        }

    /// Free bytes at a download location — StatFs for a filesystem path, null
    /// for a picked folder (no guessing there).
    fun freeBytes(location: String): Long? =
        if (location.startsWith("content://")) null
        else runCatching { StatFs(location).availableBytes }.getOrNull()

    fun folderName(tree: String): String = runCatching {
        val docId = DocumentsContract.getTreeDocumentId(Uri.parse(tree))
        docId.substringAfterLast(':').ifBlank { "Chosen folder" }
    }.getOrDefault("Chosen folder")

    /// Queue a download. `folder` is a folder path, or a SAF tree URI (content://...) for
    /// a user-picked folder.
    fun add(item: DownloadItem, folder: String) {
        // One entry per historyId, whatever its state.
        if (items.any { it.historyId == item.historyId }) return // already downloaded/queued
        val safeName = safeName(item.fileName)
        // For a picked folder the tree URI is stored; the file itself is created by openOutput.
        val finalLocation = if (folder.startsWith("content://")) folder else File(folder, safeName).path
        items.add(
            item.copy(
                fileName = safeName,
                location = finalLocation,
                status = "queued",
                added = System.currentTimeMillis(),
            )
        )
        save(); kick()
    }

    fun pause(id: String) {
        update(id) { it.copy(status = "paused", message = "") }
        // Cancelling makes fetch throw; runQueue sees "paused" and leaves the item alone.
        if (currentId == id) runCatching { call?.cancel() }
        save()
    }

    fun resume(id: String) {
        update(id) { it.copy(status = "queued", message = "") }
        save(); kick()
    }

    fun delete(id: String) {
        val item = get(id) ?: return
        // The file is removed off the Main thread, since it may have to wait for the worker's
        // lock.
        if (currentId == id) runCatching { call?.cancel() }
        items.remove(item)
        save()
        Thread {
            // Serialized with the worker's openOutput on the same lock.
            synchronized(lock) { removeFile(item) }
        }.start()
        RecordingService.update(ctx)
    }

    /// Persist the playback resume point of a downloaded item.
    fun savePosition(historyId: String, position: Long, duration: Long) {
        val i = items.indexOfFirst { it.historyId == historyId }
        if (i >= 0) { items[i] = items[i].copy(position = position, duration = duration); save() }
    }

    // -- worker -----------------------------------------------------------------------

    fun kick() {
        synchronized(lock) {
            val w = worker
            // A live worker is only woken from its nap so it re-reads the queue at once.
            if (w != null && w.isAlive) { lock.notifyAll(); return }
            if (items.none { it.status == "queued" || it.status == "downloading" }) return
            worker = Thread(::runQueue, "shedtv-download").apply { start() }
        }
        // Refresh the recording service on the main thread.
        main.post { RecordingService.update(ctx) }
    }

    /// Pause/resume by the subscription's single-connection limit. Holding the subscription
    /// cancels its running download; releasing it (null) restarts the queue, which resumes
    /// from the saved offset.
    fun hold(subId: String?) {
        holdSub = subId
        if (subId != null && currentSub() == subId) runCatching { call?.cancel() }
        if (subId == null) kick()
    }

    private fun currentSub(): String? = currentId?.let { get(it)?.subId }

    private fun update(id: String, f: (DownloadItem) -> DownloadItem) {
        // Runs at once on Main, otherwise posted; an id no longer in the list is ignored.
        val run = Runnable { items.indexOfFirst { it.id == id }.let { if (it >= 0) items[it] = f(items[it]) } }
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else main.post(run)
    }

    /**
     * Off the Main thread, the copy is posted to Main and the worker blocks on get() until it
     * runs, so `items` is only ever read on Main. Handler posts run in order, so a snapshot taken
     * after update() already sees that update.
     */
    private fun snapshot(): List<DownloadItem> =
        if (Looper.myLooper() == Looper.getMainLooper()) items.toList()
        else FutureTask { items.toList() }.also { main.post(it) }.get()

    /// Waiting-state writes are cosmetic: marshal them to main and move on instead of
    /// blocking the worker.
    private fun postWaiting(text: String?) = main.post { setWaiting(text) }

    private fun onWifiOrUnmetered(): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetwork != null && !cm.isActiveNetworkMetered
    }

    private fun online(): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetwork != null
    }

    private fun runQueue() {
        var fails = 0
        var failId: String? = null
        while (true) {
            val items = snapshot()
            val active = items.firstOrNull { it.status == "downloading" }
                ?: items.firstOrNull { it.status == "queued" && !(holdSub != null && it.subId == holdSub) }
            if (active == null) {
                // No eligible item but queued ones remain means they all belong to holdSub; poll
                // every 3 s rather than let the worker exit.
                val heldQueued = items.any { it.status == "queued" }
                if (heldQueued) { postWaiting("Paused while you watch (your subscription allows 1 connection)"); nap(3000); continue }
                break
            }
            if (!online()) { postWaiting("Waiting for an internet connection"); nap(5000); continue }
            if (wifiOnly && !onWifiOrUnmetered()) { postWaiting("Waiting for Wi-Fi (Settings → Downloads to change)"); nap(5000); continue }
            if (active.subId != null && active.subId == holdSub) { postWaiting("Paused while you watch (your subscription allows 1 connection)"); nap(3000); continue }
            postWaiting(null)
            // fails counts consecutive failures of the same item; moving to another item resets
            // it.
            if (active.id != failId) { failId = active.id; fails = 0 }
            currentId = active.id
            // A pause that came after the snapshot keeps the item paused, and the worker moves on.
            update(active.id) { if (it.status == "paused") it else it.copy(status = "downloading", message = "") }
            if (snapshot().firstOrNull { it.id == active.id }?.status != "downloading") { currentId = null; continue }
            // Any exception, including the one from call.cancel(), becomes the outcome text; a
            // null message becomes "error".
            val outcome = try { fetch(active); "done" } catch (e: Exception) { e.message ?: "error" }
            finally { currentId = null }
            // Confirm the item still exists (paused/deleted from the UI mid-flight).
            val after = snapshot().firstOrNull { it.id == active.id }
            when {
                // Both counters are set to the larger of the two, so a finished item reads full
                // even when the length was unknown (totalBytes 0).
                outcome == "done" -> { update(active.id) { it.copy(status = "done", message = "", totalBytes = it.totalBytes.coerceAtLeast(it.doneBytes), doneBytes = it.totalBytes.coerceAtLeast(it.doneBytes)) }; fails = 0 }
                // A pause or delete from the UI cancelled the call; keep whatever status the UI
                // set.
                after == null || after.status == "paused" -> {} // paused by the UI
                // hold() cancelled this item; it stays "downloading" and resumes from doneBytes
                // once the hold is released.
                active.subId != null && active.subId == holdSub -> {}
                // A "!" prefix marks a terminal error; the prefix is dropped from the shown
                // message.
                outcome.startsWith("!") -> update(active.id) { it.copy(status = "failed", message = outcome.drop(1)) }
                else -> {
                    // Give up after 31 straight failures. Back-off: fails 1 waits 3 s, 2 waits 5
                    // s, 3 waits 10 s, 4 waits 20 s, 5 and later wait 30 s.
                    if (++fails > 30) update(active.id) { it.copy(status = "failed", message = "Kept failing: $outcome") }
                    else {
                        update(active.id) { it.copy(message = "Connection lost, retrying ($outcome)") }
                        // Back-off picked by the failure count before this one.
                        nap(longArrayOf(3000, 5000, 10000, 20000, 30000)[(fails - 1).coerceAtMost(4)])
                    }
                }
            }
            save()
        }
        postWaiting(null)
        // Cleared under the lock so the next kick() starts a fresh worker; an item queued while
        // this worker was leaving is started by the kick() posted here.
        synchronized(lock) { worker = null }
        main.post { kick(); RecordingService.update(ctx) }
    }

    /**
     * wait() releases the lock, so kick()'s notifyAll ends the nap early.
     */
    private fun nap(ms: Long) = synchronized(lock) { runCatching { lock.wait(ms) } }

    /// Stream `active.url` into the file, resuming with a Range request when bytes already
    /// exist. Throws an IOException whose message starts with "!" for terminal conditions;
    /// anything else retries.
    private fun fetch(active: DownloadItem) {
        var done = active.doneBytes
        val req = Request.Builder()
            .url(active.url)
            .header("User-Agent", active.userAgent)
            .apply { if (done > 0) header("Range", "bytes=$done-") }
            .build()
        http.newCall(req).also { call = it }.execute().use { resp ->
            // 416: the whole file is already here
            if (resp.code == 416 && active.totalBytes > 0 && done >= active.totalBytes) return
            // 408 (timeout) and 429 (too many requests) are retried; other 4xx codes are terminal.
            if (resp.code in 400..499 && resp.code != 408 && resp.code != 429)
                throw IOException("!The provider refused this download (HTTP ${resp.code})")
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val ct = resp.header("Content-Type") ?: ""
            if ("text/html" in ct || "json" in ct) throw IOException("provider sent a web page, not video")
            // done becomes 0 here, and openOutput then truncates the file to zero.
            if (done > 0 && resp.code != 206) done = 0 // Range ignored → server restarted from zero
            val body = resp.body ?: throw IOException("empty reply")
            // With a Range reply, Content-Length covers only the rest: done 300 MB plus 700 MB
            // gives total 1000 MB. An unknown length (-1) keeps the earlier total.
            val total = if (body.contentLength() > 0) body.contentLength() + done else active.totalBytes
            val free = freeBytes(File(active.location).parent ?: active.location)
            // Keeps 200 MiB spare: 1000 MiB still to fetch with 1100 MiB free fails, since 1000 >
            // 900.
            if (free != null && total > 0 && total - done > free - (200L * 1024 * 1024))
                throw IOException("!Not enough space (needs ${gb(total - done)}, ${gb(free)} free)")
            update(active.id) { it.copy(totalBytes = total) }

            // Under the same lock as delete's removeFile, so a file is never opened and removed at
            // once.
            val (out, locationNow) = synchronized(lock) { openOutput(active, done) }
            // A SAF folder gets its document created on first open; storing that document URI
            // makes retries reuse the file instead of creating another.
            if (locationNow != active.location) update(active.id) { it.copy(location = locationNow) }
            out.use { os ->
                val input = body.byteStream()
                val buf = ByteArray(256 * 1024)
                var lastUi = 0L
                var lastSave = System.currentTimeMillis()
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    os.write(buf, 0, n)
                    done += n
                    val now = System.currentTimeMillis()
                    // Progress reaches the UI at most once a second.
                    if (now - lastUi > 1000) {
                        val d = done
                        update(active.id) { it.copy(doneBytes = d, message = "") }
                        lastUi = now
                        // Checked only on a UI tick, so doneBytes is flushed and persisted at most
                        // every 10 s. After a restart, the download resumes from the last saved
                        // offset.
                        if (now - lastSave > 10000) { os.flush(); save(); lastSave = now }
                    }
                }
                os.flush()
                val d = done
                update(active.id) { it.copy(doneBytes = d) }
                // With a known length, a short stream is a retryable error.
                if (total > 0 && done < total) throw IOException("stream ended early")
            }
        }
    }

    /// (output stream, resulting location). SAF tree folders get a fresh file created once.
    private fun openOutput(active: DownloadItem, offset: Long): Pair<OutputStream, String> {
        if (!active.location.startsWith("content://")) {
            val f = File(active.location)
            f.parentFile?.mkdirs()
            val raf = RandomAccessFile(f, "rw")
            // Cuts anything past offset, so bytes from a failed attempt are overwritten, not
            // appended.
            raf.setLength(offset) // drop a stale partial tail (e.g. retried HTTP-200 path)
            raf.seek(offset)
            val fos = FileOutputStream(raf.fd)
            // Closing the stream also closes the RandomAccessFile.
            return object : OutputStream() {
                override fun write(b: Int) = fos.write(b)
                override fun write(b: ByteArray, off: Int, len: Int) = fos.write(b, off, len)
                override fun flush() = fos.flush()
                override fun close() { runCatching { fos.close() }; raf.close() }
            } to f.path
        }
        val resolver = ctx.contentResolver
        var uri = Uri.parse(active.location)
        if (DocumentsContract.isTreeUri(uri)) {
            // Before the first open the location is the tree itself; afterwards it is the created
            // document.
            if (!isDocumentInTree(uri)) {
                val tree = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
                uri = DocumentsContract.createDocument(resolver, tree, "application/octet-stream", active.fileName)
                    ?: throw IOException("!Couldn't create the file in the chosen folder")
            }
        }
        val pfd = resolver.openFileDescriptor(uri, "rw") ?: throw IOException("!Couldn't open the file")
        val fos = FileOutputStream(pfd.fileDescriptor)
        fos.channel.truncate(offset)
        fos.channel.position(offset)
        // Closing the stream also closes the file descriptor.
        return object : OutputStream() {
            override fun write(b: Int) = fos.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = fos.write(b, off, len)
            override fun flush() = fos.flush()
            override fun close() { runCatching { fos.close() }; pfd.close() }
        } to uri.toString()
    }

    /// True when the URI points at a document inside a tree (not at the tree itself).
    private fun isDocumentInTree(uri: Uri): Boolean = runCatching {
        DocumentsContract.getDocumentId(uri)
        // A document inside a tree has the form tree/<id>/document/<id>, which is four segments; a
        // bare tree has two.
        uri.pathSegments.size >= 4
    }.getOrDefault(false)

    private fun removeFile(item: DownloadItem) {
        runCatching<Unit> {
            if (item.location.startsWith("content://")) {
                val uri = Uri.parse(item.location)
                if (isDocumentInTree(uri)) DocumentsContract.deleteDocument(ctx.contentResolver, uri)
            } else File(item.location).delete()
        }
    }

    /**
     * Example: 1610612736 bytes gives "1.5 GB", and 524288000 bytes gives "500 MB".
     */
    fun gb(bytes: Long): String = if (bytes >= 1L shl 30) "%.1f GB".format(bytes / 1.073741824e9) else "%d MB".format(bytes / (1 shl 20))

    /**
     * Reserved path characters become spaces, runs of whitespace collapse to one, and the name is
     * capped at 150 chars: "A: B/C" becomes "A B C".
     */
    private fun safeName(name: String) = name.replace(Regex("[\\\\/:*?\"<>|]"), " ").replace(Regex("\\s+"), " ").trim().take(150)

    // -- persistence (downloads.json) -------------------------------------------------
    private val saveLock = Any()
    private fun jsonFile() = File(ctx.filesDir, "downloads.json")

    private fun save() {
        // Taken before saveLock, so the wait on Main never happens while holding saveLock.
        val snapshot = snapshot() // must never touch `items` off the Main thread (Compose state)
        synchronized(saveLock) {
            val json = buildJsonArray {
                snapshot.forEach { d ->
                    add(buildJsonObject {
                        put("id", d.id); put("kind", d.kind); put("historyId", d.historyId); d.parentId?.let { put("parentId", it) }
                        put("title", d.title); put("subtitle", d.subtitle); d.image?.let { put("image", it) }
                        put("season", d.season); put("episode", d.episode); put("url", d.url); put("userAgent", d.userAgent); d.subId?.let { put("subId", it) }
                        put("fileName", d.fileName); put("location", d.location); put("totalBytes", d.totalBytes); put("doneBytes", d.doneBytes)
                        put("status", d.status); put("message", d.message); put("position", d.position); put("duration", d.duration); put("added", d.added)
                    })
                }
            }
            runCatching {
                val tmp = File(ctx.filesDir, "downloads.json.tmp")
                // Written to a temp file and then renamed, so a crash mid-write leaves the
                // previous list intact.
                tmp.writeText(json.toString())
                tmp.renameTo(jsonFile())
            }
        }
    }

    private fun load() {
        // A missing or unreadable file leaves `items` untouched.
        val arr = runCatching { Json.parseToJsonElement(jsonFile().readText()) as JsonArray }.getOrNull() ?: return
        items.clear()
        arr.forEach { el ->
            val o = el as? JsonObject ?: return@forEach
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            fun l(k: String) = s(k)?.toLongOrNull() ?: 0L
            val status = s("status") ?: "queued"
            items.add(
                DownloadItem(
                    s("id") ?: return@forEach, s("kind") ?: "movie", s("historyId") ?: "", s("parentId"),
                    s("title") ?: "", s("subtitle") ?: "", s("image"), s("season")?.toIntOrNull() ?: 0, s("episode")?.toIntOrNull() ?: 0,
                    s("url") ?: "", s("userAgent") ?: "", s("subId"), s("fileName") ?: "", s("location") ?: "",
                    l("totalBytes"), l("doneBytes"), if (status == "downloading") "queued" else status, "",
                    l("position"), l("duration"), l("added"),
                )
            )
        }
    }
}
