package co.rendania.translation.config

/** How much the diagnosis logs record; TRACE also allows audio capture. */
enum class TmkDiagnosisLevel {
    ESSENTIAL,
    DIAGNOSTIC,
    TRACE,
}
