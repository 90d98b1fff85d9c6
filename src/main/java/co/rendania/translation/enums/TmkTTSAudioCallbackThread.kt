package co.rendania.translation.enums

/** Thread on which TTS audio callbacks reach the app. */
enum class TmkTTSAudioCallbackThread {
    MAIN,
    DAEMON_WORKER,
}
