// Stand-in for an Xtream-codes IPTV panel, not the real service: the MPEG-TS clip it plays,
// repeated end to end. Each repeat has its PCR/PTS/DTS moved on by the clip's length and its
// continuity counters carried on, so a player sees one continuing stream.
package stub.panel

import java.io.OutputStream

class TsClip(private val bytes: ByteArray) {
    val size: Int get() = bytes.size
    private val packets = bytes.size / PACKET

    /** Packets carrying a payload per PID: each repeat moves the continuity counter on by this. */
    private val payloadCount = HashMap<Int, Int>()
    /** Byte offsets of PCR fields and of PTS/DTS fields. */
    private val pcrAt = ArrayList<Int>()
    private val tsAt = ArrayList<Int>()
    /** Clip length in 90 kHz ticks. */
    val span: Long

    init {
        require(packets > 0 && bytes.size % PACKET == 0) { "not an MPEG-TS clip" }
        val ptsByPid = HashMap<Int, MutableList<Long>>()
        val videoPids = HashSet<Int>()
        for (p in 0 until packets) {
            val o = p * PACKET
            require(bytes[o].toInt() == 0x47) { "lost TS sync at packet $p" }
            val pid = (bytes[o + 1].toInt() and 0x1f shl 8) or (bytes[o + 2].toInt() and 0xff)
            val afc = bytes[o + 3].toInt() shr 4 and 3
            if (afc and 1 != 0) payloadCount.merge(pid, 1, Int::plus)
            var payload = o + 4
            if (afc and 2 != 0) {
                val afLen = bytes[o + 4].toInt() and 0xff
                if (afLen > 0 && bytes[o + 5].toInt() and 0x10 != 0) pcrAt += o + 6
                payload += 1 + afLen
            }
            val unitStart = bytes[o + 1].toInt() and 0x40 != 0
            if (afc and 1 != 0 && unitStart && payload + 14 <= o + PACKET &&
                bytes[payload].toInt() == 0 && bytes[payload + 1].toInt() == 0 && bytes[payload + 2].toInt() == 1
            ) {
                val streamId = bytes[payload + 3].toInt() and 0xff
                val flags = bytes[payload + 7].toInt() and 0xc0
                if ((streamId == 0xbd || streamId in 0xc0..0xef) && flags != 0) {
                    tsAt += payload + 9
                    if (streamId in 0xe0..0xef) videoPids += pid
                    ptsByPid.getOrPut(pid) { ArrayList() } += readTs(bytes, payload + 9)
                    if (flags == 0xc0) tsAt += payload + 14
                }
            }
        }
        // First to last PTS plus one frame step, of the video (audio PES hold several frames);
        // the longest stream sets the length.
        span = ptsByPid.filterKeys { videoPids.isEmpty() || it in videoPids }.values.maxOfOrNull { list ->
            val sorted = list.distinct().sorted()
            if (sorted.size < 2) 90_000L
            else sorted.last() - sorted.first() + sorted.zipWithNext { a, b -> b - a }.min()
        } ?: 90_000L
    }

    val seconds: Double get() = span / 90_000.0

    /** The clip as it reads on its [k]-th repeat. */
    fun repeat(k: Long): ByteArray {
        val out = bytes.copyOf()
        if (k == 0L) return out
        val shift = k * span
        for (at in pcrAt) {
            val b = out
            val base = ((b[at].toLong() and 0xff) shl 25) or ((b[at + 1].toLong() and 0xff) shl 17) or
                ((b[at + 2].toLong() and 0xff) shl 9) or ((b[at + 3].toLong() and 0xff) shl 1) or
                ((b[at + 4].toLong() and 0x80) shr 7)
            val moved = (base + shift) and MASK33
            b[at] = (moved shr 25).toByte()
            b[at + 1] = (moved shr 17).toByte()
            b[at + 2] = (moved shr 9).toByte()
            b[at + 3] = (moved shr 1).toByte()
            b[at + 4] = ((b[at + 4].toInt() and 0x7f) or ((moved and 1).toInt() shl 7)).toByte()
        }
        for (at in tsAt) writeTs(out, at, (readTs(out, at) + shift) and MASK33)
        for (p in 0 until packets) {
            val o = p * PACKET
            val pid = (out[o + 1].toInt() and 0x1f shl 8) or (out[o + 2].toInt() and 0xff)
            val n = payloadCount[pid] ?: continue
            val cc = ((out[o + 3].toInt() and 0x0f) + (k % 16 * n).toInt()) and 0x0f
            out[o + 3] = ((out[o + 3].toInt() and 0xf0) or cc).toByte()
        }
        return out
    }

    /** Writes bytes [from, to) of the clip repeated end to end. */
    fun writeRange(out: OutputStream, from: Long, to: Long) {
        var pos = from
        while (pos < to) {
            val k = pos / size
            val inClip = (pos % size).toInt()
            val n = minOf((to - pos), (size - inClip).toLong()).toInt()
            out.write(repeat(k), inClip, n)
            pos += n
        }
    }

    companion object {
        const val PACKET = 188
        private const val MASK33 = (1L shl 33) - 1

        private fun readTs(b: ByteArray, at: Int): Long =
            ((b[at].toLong() shr 1 and 0x07) shl 30) or ((b[at + 1].toLong() and 0xff) shl 22) or
                ((b[at + 2].toLong() and 0xff shr 1) shl 15) or ((b[at + 3].toLong() and 0xff) shl 7) or
                ((b[at + 4].toLong() and 0xff) shr 1)

        private fun writeTs(b: ByteArray, at: Int, v: Long) {
            b[at] = ((b[at].toInt() and 0xf1) or ((v shr 29).toInt() and 0x0e)).toByte()
            b[at + 1] = (v shr 22).toByte()
            b[at + 2] = (((v shr 14).toInt() and 0xfe) or 1).toByte()
            b[at + 3] = (v shr 7).toByte()
            b[at + 4] = (((v shl 1).toInt() and 0xfe) or 1).toByte()
        }

        fun load(resource: String = "/panel/clip.ts"): TsClip =
            TsClip(TsClip::class.java.getResourceAsStream(resource)?.use { it.readBytes() } ?: error("missing resource $resource"))
    }
}
