// Stand-in for the app's backend: episode audio (a short WAV tone made per episode) and
// placeholder cover images (a plain PNG whose colour comes from the image's address).
package server

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin

object Media {
    /** Four seconds of 16-bit mono PCM at 8 kHz: a tone whose pitch depends on the episode. */
    fun wav(seed: Int, seconds: Int = 4, rate: Int = 8000): ByteArray {
        val n = seconds * rate
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
        val hz = 220.0 + seed % 24 * 20
        for (i in 0 until n) b.putShort((sin(2 * PI * hz * i / rate) * 8000 * minOf(1.0, i / 400.0, (n - i) / 400.0)).toInt().toShort())
        return b.array()
    }

    fun png(w: Int, h: Int, key: String): ByteArray {
        val rgb = ((key.hashCode() * 2654435761L).toInt() and 0x7f7f7f) or 0x404040
        val row = ByteArray(1 + w * 3) { i -> if (i == 0) 0 else (rgb shr (16 - (i - 1) % 3 * 8)).toByte() }
        val pixels = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> repeat(h) { d.write(row) } } }.toByteArray()
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        val chunk = { type: String, data: ByteArray ->
            val typed = type.toByteArray() + data
            out.writeInt(data.size)
            out.write(typed)
            out.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", pixels)
        chunk("IEND", ByteArray(0))
        return bytes.toByteArray()
    }
}
