package co.rendania.translation.enums

/** How the app receives TTS playback audio. */
enum class TmkTranslationPlaybackAudioDataMode {
    PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA,
    AUDIO_FRAME_DELEGATE,
}
