/*
 * Reads the bytes of one RTM message as JSON text: bytes that start with a JSON object are taken
 * as UTF-8 text, anything else goes through the MessagePack decoder. Null when neither works.
 */
package app.diagnosis2

object PayloadReader {
    enum class PayloadFormat {
        TEXT,
        MSGPACK,
    }

    class Payload(
        val json: String,
        val format: PayloadFormat,
    )

    fun parse(decoder: (ByteArray) -> String, bytes: ByteArray): Payload? {
        if (bytes.isEmpty()) return null
        val text = String(bytes, Charsets.UTF_8)
        if (text.trimStart().startsWith("{")) {
            return Payload(text, PayloadFormat.TEXT)
        }
        return runCatching { decoder(bytes) }.getOrNull()?.let { Payload(it, PayloadFormat.MSGPACK) }
    }
}
