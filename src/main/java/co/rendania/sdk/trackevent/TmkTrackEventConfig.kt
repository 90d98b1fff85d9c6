/*
 * Immutable settings for event tracking: dataway endpoint, client token, RUM app id and debug
 * switches.
 */
package co.rendania.sdk.trackevent

data class TmkTrackEventConfig(
    val diagnosisConsoleEnabled: Boolean,
    val datawayUrl: String,
    val clientToken: String,
    val rumAppId: String,
    val enableTrack: Boolean,
    val isDebug: Boolean,
) {
    companion object
}
