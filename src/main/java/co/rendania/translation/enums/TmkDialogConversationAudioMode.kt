package co.rendania.translation.enums

/** Audio mode of a one-to-one dialog. */
enum class TmkDialogConversationAudioMode {
    STANDARD,
    LOW_LATENCY,
}
