/*
 * One TTS speaker of a room or channel: the audio channel it speaks on and its voice gender.
 */
package co.rendania.sdk.common.models

data class TmkSpeaker(
    val channel: SpeakerChannel,
    val gender: SpeakerGender,
)
