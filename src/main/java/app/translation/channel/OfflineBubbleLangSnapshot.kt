/*
 * Groups a channel, a session id and the source and target language codes into one immutable
 * value.
 */
package app.translation.channel

data class OfflineBubbleLangSnapshot(
    val channel: String,
    val sessionId: Int,
    val srcCode: String,
    val dstCode: String,
)
