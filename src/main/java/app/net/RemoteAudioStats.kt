/*
 * Holds incoming audio statistics for one remote uid, defaulting to zero.
 */
package app.net

data class RemoteAudioStats(
    val uid: Int = 0,
    val receivedSampleRate: Int = 0,
    val receivedBitrate: Int = 0,
    val audioLossRate: Int = 0,
)
