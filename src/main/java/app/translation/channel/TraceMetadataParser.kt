/*
 * Decodes a short byte header into TraceMetadata, or returns null when the header cannot be used.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import java.util.Locale

internal object TraceMetadataParser {
    // Byte 0 (low nibble) is the role, bytes 1-3 complete the trace id, byte 4 flags a segment start.
    fun parse(data: ByteArray?): TraceMetadata? {
        // Exactly four bytes is enough; byte 4 is read only if it exists.
        if (data == null || data.size < 4) return null
        // For example, a first byte of 0x23 gives role 3, because the high nibble is dropped.
        val role = data[0].toInt() and 0x0F
        // After masking, the role is 0 to 15, so only a zero role is rejected.
        if (role <= 0) return null
        // Each trace byte is masked to 0..255 so it is formatted unsigned, for example 0xFF as 255
        // rather than -1.
        val traceId = String.format(
            Locale.US,
            StringDecryptor.stringFog.decrypt(byteArrayOf(0xCC.toByte(), 0xBA.toByte(), 0x57.toByte(), 0x8F.toByte(), 0x19.toByte(), 0x35.toByte(), 0xA5.toByte(), 0x5F.toByte(), 0xDB.toByte(), 0xBA.toByte(), 0x57.toByte(), 0x8F.toByte(), 0x19.toByte(), 0x35.toByte()), byteArrayOf(0xE9.toByte(), 0xDE.toByte(), 0x72.toByte(), 0xBF.toByte(), 0x2B.toByte(), 0x51.toByte(), 0x80.toByte(), 0x6F.toByte())),
            role,
            data[1].toInt() and 0xFF,
            data[2].toInt() and 0xFF,
            data[3].toInt() and 0xFF,
        )
        return TraceMetadata(
            role = role.toString(),
            traceId = traceId,
            isSpeechSegmentStart = data.getOrNull(4) == 1.toByte(),
        )
    }
}
