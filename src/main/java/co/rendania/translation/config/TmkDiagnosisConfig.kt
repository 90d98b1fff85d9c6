package co.rendania.translation.config

import java.io.File

/**
 * Diagnosis configuration.
 */
data class TmkDiagnosisConfig @JvmOverloads constructor(
    val enabled: Boolean = true,
    val level: TmkDiagnosisLevel = TmkDiagnosisLevel.ESSENTIAL,
    val rootDirectory: File? = null,
    val audioCaptureEnabled: Boolean = false
)
