package app.asr

import kotlin.math.roundToInt

/**
 * Converts float audio samples to little-endian PCM16 bytes.
 */
object PcmConverter {
    @JvmStatic
    fun toPcm16(samples: FloatArray): ByteArray {
        return ByteArray(samples.size * 2).also { out ->
            for (i in samples.indices) {
                val v = (samples[i] * 32768.0f).roundToInt().coerceIn(-32768, 32767).toShort()
                val idx = i * 2
                out[idx] = (v.toInt() and 0xFF).toByte()          // low byte
                out[idx + 1] = ((v.toInt() shr 8) and 0xFF).toByte() // high byte
            }
        }
    }
}
