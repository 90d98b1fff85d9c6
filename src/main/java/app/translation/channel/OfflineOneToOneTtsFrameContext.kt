/*
 * Holds, as an immutable value, the session, bubble, chunk and optional trace identifiers and the
 * sample rate for offline one-to-one TTS frames.
 */
package app.translation.channel

internal data class OfflineOneToOneTtsFrameContext(
    val sessionId: Int,
    val bubbleId: String,
    val chunkId: String,
    val traceId: String?,
    val sampleRate: Int,
)
