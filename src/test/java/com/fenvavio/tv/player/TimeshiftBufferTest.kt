/*
 * Feeds a TimeshiftBuffer from a local HTTP server that streams numbered TS packets without end,
 * and reads the buffer through TimeshiftDataSource as the player would. Each packet carries its
 * sequence number, so the first packet a source returns shows how far behind live it started.
 * Setting openTarget to 1000 asks for about a second back, and -1 asks for the live edge.
 */
package com.fenvavio.tv.player

import android.net.Uri
import androidx.media3.datasource.DataSpec
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeshiftBufferTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A live "stream" of numbered 188-byte TS packets, 2000 a second. */
    private val sent = AtomicInteger()
    /**
     * Port 0 takes any free port. Each request runs on its own pool thread because the handler
     * loops until the client goes away.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/live/1.ts") { ex ->
            ex.sendResponseHeaders(200, 0)
            // Writing fails once the client disconnects, and runCatching then ends the handler
            // quietly.
            runCatching {
                ex.responseBody.use { out ->
                    while (true) {
                        // 20 packets every 10 ms make about 2000 a second; bytes 1 to 4 hold the
                        // big-endian count.
                        repeat(20) { out.write(ByteArray(188).also { p -> p[0] = 0x47; ByteBuffer.wrap(p, 1, 4).putInt(sent.getAndIncrement()) }) }
                        out.flush(); Thread.sleep(10)
                    }
                }
            }
        }
        start()
    }
    /**
     * Lazy because the TemporaryFolder exists only once the rule has started the test.
     */
    private val buffer by lazy { TimeshiftBuffer(tmp.newFolder("timeshift")) }

    @After
    fun tearDown() { buffer.stop(); server.stop(0) }

    /** Opens a source as the player does and returns the number of the first packet it plays. */
    private fun firstPacket(path: String = "/live/1.ts"): Int {
        val source = TimeshiftDataSource(buffer)
        source.open(DataSpec(Uri.parse("http://127.0.0.1:${server.address.port}$path")))
        try {
            val p = ByteArray(188)
            var got = 0
            // A read may return fewer bytes than asked, so this loops until a whole packet is in.
            while (got < 188) got += source.read(p, got, 188 - got)
            assertEquals(0x47.toByte(), p[0])
            return ByteBuffer.wrap(p, 1, 4).int
        } finally {
            source.close()
        }
    }

    @Test
    fun readsFromThePastAndReturnsToLive() {
        assertTrue(buffer.canBuffer())
        assertEquals(0, firstPacket())          // starts buffering; waits at the live edge
        Thread.sleep(1500)
        assertTrue(buffer.maxBehindMs >= 1000)
        buffer.openTarget = 1000
        val past = firstPacket()
        buffer.openTarget = -1
        val live = firstPacket()
        // A second back at 2000 packets a second is about 2000 packets, so past must lie at least
        // 1000 packets before live and after the first packet.
        assertTrue("past $past live $live", past in 1..live - 1000)
        // liveEdge counts bytes, so dividing by 188 gives a packet number; live must be within 40
        // packets of it.
        assertTrue(live >= (buffer.liveEdge / 188 - 40).toInt())
    }

    @Test
    fun failedStreamEndsTheRead() {
        val e = runCatching { firstPacket("/missing.ts") }.exceptionOrNull()
        // The server's 404 for an unknown path reaches the caller as an IOException from open that
        // names the code.
        assertTrue(e is IOException && e.message!!.contains("404"))
    }
}
