/*
 * Run states carried in channel snapshots, each with a lowercase rawValue; the offline engine
 * enters RUNNING on start and IDLE on stop.
 */
package co.rendania.translation.model

/** Run state of a translation channel. */
enum class TmkTranslationChannelState(val rawValue: String) {
    IDLE("idle"),
    STARTING("starting"),
    RUNNING("running"),
    DEGRADED("degraded"),
    RECONNECTING("reconnecting"),
    STOPPING("stopping"),
    STOPPED("stopped"),
    FAILED("failed"),
}
