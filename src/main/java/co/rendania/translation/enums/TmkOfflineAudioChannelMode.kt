package co.rendania.translation.enums

/** Audio channel layout of an offline channel. */
enum class TmkOfflineAudioChannelMode {
    MONO,
    STEREO,
}
