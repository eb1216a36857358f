// Stand-in for an Xtream-codes IPTV panel, not the real service: logos and posters, drawn on
// request as small PNGs (a square of a lighter tint on one colour per image name).
package stub.panel

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class Images {
    private val cache = ConcurrentHashMap<String, ByteArray>()

    fun png(name: String): ByteArray = cache.getOrPut(name) {
        val wide = name.contains("-wide")
        val w = if (wide) 64 else 32
        val h = if (wide) 36 else 32
        val hash = name.hashCode()
        val dark = intArrayOf(64 + (hash and 0x7f), 64 + (hash shr 8 and 0x7f), 64 + (hash shr 16 and 0x7f))
        val light = IntArray(3) { (dark[it] + 255) / 2 }
        // Raw scanlines, each led by filter byte 0.
        val raw = ByteArrayOutputStream()
        for (y in 0 until h) {
            raw.write(0)
            for (x in 0 until w) {
                val inner = x >= w / 4 && x < w * 3 / 4 && y >= h / 4 && y < h * 3 / 4
                for (c in (if (inner) light else dark)) raw.write(c)
            }
        }
        val pixels = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(raw.toByteArray()) } }
        val png = ByteArrayOutputStream()
        png.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val header = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(w); writeInt(h); writeByte(8); writeByte(2); writeByte(0); writeByte(0); writeByte(0) }
        }
        chunk(png, "IHDR", header.toByteArray())
        chunk(png, "IDAT", pixels.toByteArray())
        chunk(png, "IEND", ByteArray(0))
        png.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val d = DataOutputStream(out)
        d.writeInt(data.size)
        val typed = type.toByteArray() + data
        d.write(typed)
        d.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
}
