package com.fenvavio.tv.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.InterruptedIOException

/**
 * Plays the live stream through [buffer]: a fresh open starts at [TimeshiftBuffer.openTarget]
 * behind live (or at the live edge), and reads at the live edge wait for new bytes.
 */
class TimeshiftDataSource(private val buffer: TimeshiftBuffer) : BaseDataSource(true) {
    private var uri: Uri? = null
    private var session: Any? = null
    private var position = 0L
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        uri = dataSpec.uri
        session = buffer.follow(dataSpec.uri.toString())
        position = buffer.startOffset() + dataSpec.position
        opened = true
        transferStarted(dataSpec)
        return C.LENGTH_UNSET.toLong()
    }

    override fun read(target: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // Bytes that fell out of the window while paused are skipped.
        position = maxOf(position, buffer.oldest())
        val n = try {
            buffer.read(session, position, target, offset, length)
        } catch (e: InterruptedException) {
            throw InterruptedIOException()
        }
        position += n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        if (opened) {
            opened = false
            transferEnded()
        }
    }
}
