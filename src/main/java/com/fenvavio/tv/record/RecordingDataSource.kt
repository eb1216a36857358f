/*
 * Streams a recording part from disk to the Media3 player and finds the file through
 * RecorderManager by the URI's host and last path segment. open seeks to the requested position,
 * or near the live end for a tail request, and reports an unknown length while the part is still
 * growing. read then polls for new bytes until the part stops growing.
 */
package com.fenvavio.tv.record

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile

/**
 * Plays a recording straight off disk by its content URI — growing recordings play live (reads
 * wait for new bytes). URI: <scheme>://<id>/<partIndex>, optionally ?tail=1 (watch-from-live).
 */
class RecordingDataSource : BaseDataSource(false) {
    private var file: RandomAccessFile? = null
    private var uri: Uri? = null
    private var id = ""
    private var index = 0
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        id = dataSpec.uri.host ?: ""
        index = dataSpec.uri.lastPathSegment?.toIntOrNull() ?: 0
        // Failing here, before transferInitializing, means no transfer events fire for an unknown
        // recording.
        val f = RecorderManager.partFile(id, index) ?: throw IOException("Recording not found")
        transferInitializing(dataSpec)
        val raf = RandomAccessFile(f, "r")
        file = raf
        var start = dataSpec.position
        if (dataSpec.position == 0L && dataSpec.uri.getQueryParameter("tail") == "1") {
            // watch-from-live: start a few MB back, snapped to a TS packet boundary
            start = (raf.length() - 3 * 1024 * 1024).coerceAtLeast(0)
            start = (start / 188) * 188
        }
        raf.seek(start)
        opened = true
        transferStarted(dataSpec)
        // A growing part has no fixed length, so LENGTH_UNSET tells the player to read until end
        // of input.
        return if (RecorderManager.isGrowing(id, index)) C.LENGTH_UNSET.toLong() else (raf.length() - start).coerceAtLeast(0)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val raf = file ?: throw IOException("Not open")
        while (true) {
            val n = raf.read(buffer, offset, length)
            if (n > 0) {
                bytesTransferred(n)
                return n
            }
            // A failed read on a growing part only means nothing new has been written yet, so only
            // a finished part ends the stream.
            if (!RecorderManager.isGrowing(id, index)) return C.RESULT_END_OF_INPUT
            // still recording: wait for more bytes
            try {
                Thread.sleep(300)
            } catch (e: InterruptedException) {
                // Turning the interrupt into InterruptedIOException lets the player cancel a load
                // that is waiting here.
                throw InterruptedIOException()
            }
        }
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        runCatching { file?.close() }
        file = null
        // The flag pairs transferEnded with one successful open, even if close runs twice.
        if (opened) {
            opened = false
            transferEnded()
        }
    }
}
