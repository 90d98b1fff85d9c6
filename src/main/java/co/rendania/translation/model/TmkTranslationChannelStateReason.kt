/*
 * Cause carried with a state in a channel snapshot, each with a lowercase rawValue; the offline
 * engine reports STARTED with RUNNING and NONE with IDLE.
 */
package co.rendania.translation.model

/** Why a translation channel entered its current state. */
enum class TmkTranslationChannelStateReason(val rawValue: String) {
    NONE("none"),
    START_REQUESTED("start_requested"),
    RTC_CONNECTING("rtc_connecting"),
    RTC_CONNECTED("rtc_connected"),
    STARTED("started"),
    STOP_REQUESTED("stop_requested"),
    STOPPED("stopped"),
    ENGINE_ERROR("engine_error"),
    /**
     * ChannelRulesTest pairs this with RECONNECTING and code 2001107, then NETWORK_RESTORED with
     * RUNNING.
     */
    NETWORK_UNAVAILABLE("network_unavailable"),
    NETWORK_RESTORED("network_restored"),
    SESSION_EXPIRED("session_expired"),
    MESSAGE_CHANNEL_FAILURE("message_channel_failure"),
    INVALID_CONFIGURATION("invalid_configuration"),
    SERVICE_REJECTED("service_rejected"),
}
