/*
 * Holds send and receive packet loss rates, both defaulting to zero.
 */
package app.net

data class RtcConnectionStats(
    val txPacketLossRate: Int = 0,
    val rxPacketLossRate: Int = 0,
)
