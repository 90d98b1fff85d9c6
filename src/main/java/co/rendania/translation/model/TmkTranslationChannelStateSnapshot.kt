package co.rendania.translation.model

/** Snapshot of translation channel state. */
data class TmkTranslationChannelStateSnapshot(
    val state: TmkTranslationChannelState,
    val reason: TmkTranslationChannelStateReason,
    val code: Int? = null,
    val message: String = "",
    val isRecoverable: Boolean = true,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
