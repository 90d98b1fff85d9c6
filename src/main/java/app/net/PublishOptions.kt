/*
 * Groups publish and subscribe switches; by default only the custom audio track is published, with
 * track id -1.
 */
package app.net

data class PublishOptions(
    val publishCustomAudioTrack: Boolean = true,
    val publishMicrophoneTrack: Boolean = false,
    val autoSubscribeAudio: Boolean = false,
    val autoSubscribeVideo: Boolean = false,
    val enableAudioRecordingOrPlayout: Boolean = true,
    val publishCustomAudioSourceId: Int = -1,
)
