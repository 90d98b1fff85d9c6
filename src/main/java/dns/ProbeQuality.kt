/*
 * Outcome of one startup DNS probe (the IP lookup or the CNAME lookup): answered, failed, not
 * possible on this Android version, or answered without records.
 */
package dns

enum class ProbeQuality {
    OK,
    FAILURE,
    UNSUPPORTED,
    NO_ANSWER,
}
