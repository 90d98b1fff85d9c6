/*
 * Holds outgoing audio statistics, with every field defaulting to zero.
 */
package app.net

data class LocalAudioStats(
    val sentSampleRate: Int = 0,
    val sentBitrate: Int = 0,
    val txPacketLossRate: Int = 0,
)
