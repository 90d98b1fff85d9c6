/*
 * The audio channel a TTS speaker belongs to. `value` is the text the service reads as the
 * speaker's channel.
 */
package co.rendania.sdk.common.models

enum class SpeakerChannel(val value: String) {
    LEFT("left"),
    RIGHT("right"),
}
