/*
 * The voice gender of a TTS speaker. `value` is the text the service reads as the speaker's gender.
 */
package co.rendania.sdk.common.models

enum class SpeakerGender(val value: String) {
    MALE("male"),
    FEMALE("female"),
}
