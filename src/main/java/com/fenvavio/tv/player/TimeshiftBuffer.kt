package com.fenvavio.tv.player

import com.fenvavio.tv.data.UserAgents
import com.fenvavio.tv.data.XtreamClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import okhttp3.Call
import okhttp3.Request

/**
 * Live rewind: a background thread copies the live MPEG-TS stream into rolling segment files
 * under [dir], keeping up to the last 30 minutes (and at most 1.5 GB). [TimeshiftDataSource]
 * plays from it. Byte offsets count from the start of the stream being buffered.
 */
class TimeshiftBuffer(private val dir: File) {
    @Volatile var userAgent: String = UserAgents.current

    /** How far behind live (ms) the next opened source starts; -1 = at the live edge. */
    @Volatile var openTarget: Long = -1L

    private class Segment(val file: File, val start: Long, val startedAt: Long) { var end = start }

    private val lock = Object()
    private val segments = ArrayDeque<Segment>()
    private var url: String? = null
    private var call: Call? = null
    private var error: IOException? = null
    private var edge = 0L
    private var count = 0

    /** Bytes buffered so far: the live edge. */
    val liveEdge: Long get() = synchronized(lock) { edge }

    /** How far behind live (ms) one can go right now. */
    val maxBehindMs: Long
        get() = synchronized(lock) {
            segments.firstOrNull()?.let { minOf(System.currentTimeMillis() - it.startedAt, WINDOW_MS) } ?: 0L
        }

    /** True when the cache folder exists and has room for a full buffer. */
    fun canBuffer(): Boolean =
        (dir.isDirectory || dir.mkdirs()) && dir.usableSpace + synchronized(lock) { edge - (segments.firstOrNull()?.start ?: edge) } > MAX_BYTES

    /** Stops fetching and frees the files. */
    fun stop() = synchronized(lock) {
        call?.cancel(); call = null; url = null; error = null
        segments.forEach { it.file.delete() }; segments.clear(); edge = 0
        lock.notifyAll()
    }

    /** Starts buffering [url] unless it is already being buffered; returns the session token. */
    internal fun follow(url: String): Any = synchronized(lock) {
        call?.takeIf { url == this.url && error == null }?.let { return it }
        stop()
        dir.mkdirs()
        dir.listFiles()?.forEach { it.delete() }
        val c = XtreamClient.http.newCall(Request.Builder().url(url).header("User-Agent", userAgent).build())
        this.url = url; call = c
        Thread({ fetch(c) }, "shedtv-timeshift").start()
        c
    }

    /** The packet-aligned offset a fresh open starts at, from [openTarget]. */
    internal fun startOffset(): Long = synchronized(lock) {
        val behind = openTarget
        if (behind < 0 || segments.isEmpty()) return align(edge)
        val t = System.currentTimeMillis() - behind
        val i = segments.indexOfLast { it.startedAt <= t }.coerceAtLeast(0)
        val s = segments[i]
        val until = segments.getOrNull(i + 1)?.startedAt ?: System.currentTimeMillis()
        val f = ((t - s.startedAt).toDouble() / (until - s.startedAt).coerceAtLeast(1)).coerceIn(0.0, 1.0)
        align(s.start + ((s.end - s.start) * f).toLong())
    }

    /** The oldest offset still held; older data has been dropped. */
    internal fun oldest(): Long = synchronized(lock) { segments.firstOrNull()?.start ?: edge }

    /** Reads at [position], waiting at the live edge; throws once [session]'s stream has ended. */
    internal fun read(session: Any?, position: Long, out: ByteArray, offset: Int, length: Int): Int {
        val s: Segment
        synchronized(lock) {
            while (call === session && error == null && position >= edge) lock.wait()
            if (call !== session) throw IOException("Timeshift stopped")
            if (position >= edge) throw error ?: IOException("Live stream ended")
            s = segments.lastOrNull { it.start <= position } ?: throw IOException("Timeshift data dropped")
        }
        RandomAccessFile(s.file, "r").use { f ->
            f.seek(position - s.start)
            return f.read(out, offset, minOf(length.toLong(), s.end - position).toInt())
        }
    }

    private fun fetch(c: Call) {
        var out: FileOutputStream? = null
        try {
            c.execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("Stream returned HTTP ${resp.code}")
                val input = resp.body?.byteStream() ?: throw IOException("Empty response")
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) throw IOException("Live stream ended")
                    val now = System.currentTimeMillis()
                    synchronized(lock) {
                        if (call !== c) return
                        if (segments.isEmpty() || now - segments.last().startedAt >= SEGMENT_MS) {
                            out?.close()
                            val seg = Segment(File(dir, "seg${count++}.ts"), edge, now)
                            segments.addLast(seg)
                            out = FileOutputStream(seg.file)
                            // Drop whole segments that fell out of the window or over the size cap.
                            while (segments.size > 1 && (segments[1].startedAt < now - WINDOW_MS || edge - segments.first().start > MAX_BYTES)) {
                                segments.removeFirst().file.delete()
                            }
                        }
                        out!!.write(buf, 0, n)
                        segments.last().end += n
                        edge += n
                        lock.notifyAll()
                    }
                }
            }
        } catch (e: IOException) {
            synchronized(lock) { if (call === c) error = e; lock.notifyAll() }
        } finally {
            runCatching { out?.close() }
        }
    }

    private fun align(p: Long) = p - p % 188

    companion object {
        private const val WINDOW_MS = 30 * 60_000L
        private const val SEGMENT_MS = 10_000L
        private const val MAX_BYTES = 1536L * 1024 * 1024
    }
}
