/*
 * Pairs a session id with a bubble id for offline results.
 */
package app.translation.channel

data class OfflineResultContext(
    val sessionId: String,
    val bubbleId: String,
)
