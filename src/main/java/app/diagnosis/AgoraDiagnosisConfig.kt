/*
 * Turns the diagnosis manager's current settings into an immutable logging configuration for Agora
 * RTC and RTM. create reads the enabled flag, the diagnosis level and the audio-capture flag. It
 * fetches log files only when file logging applies, then hands everything to build, which makes
 * the final decisions. build can also be called directly with explicit values. Any exception
 * during the reads is reported through the callback and replaced by a fully disabled
 * configuration, so callers always get a value.
 */
package app.diagnosis

import app.crypto2.StringDecryptor
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkDiagnosisLevel
import java.io.File

/**
 * Paths are absolute or null; null means that engine gets no log file.
 */
data class AgoraDiagnosisConfig(
    val enabled: Boolean,
    val rtcLogFilePath: String?,
    val rtmLogFilePath: String?,
    val logFileSizeInKb: Int,
    val rtcDebugEngineParameters: List<String>,
) {

    companion object {
        // Engine parameters applied only at TRACE level with audio capture enabled.
        private val traceEngineParameters = listOf(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    37, -117, -90, 75, 53, -104, 61, 127, 60, -36, -77, 17, 51, -40, 56, 120,
                    50, -52, -10, 5, 34, -60, 44, 127, 35,
                ),
                byteArrayOf(94, -87, -44, 63, 86, -74, 89, 26),
            ),
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    80, -90, -122, -127, -40, 74, -51, -121, 79, -19, -118, -57, -37, 22, -51, -97,
                    78, -37, -127, -100, -48, 20, -114, -56, 80, -90, -119, -122, -34, 5, -40, -101,
                    68, -22, -57, -45, -97, 5, -64, -98, 9, -88, -57, -120, -34, 16, -59, -99,
                    69, -90, -33, -53, -50, 16, -51, -128, 95, -90, -55, -53, -48, 5, -44, -83,
                    88, -19, -97, -116, -30, 6, -43, -122, 78, -9, -57, -45, -97, 85, -98, -62,
                    27, -76, -43, -39, -115, 84, -114, -34, 9, -15, -112, -128, -39, 70, -106, -48,
                    26, -74, -42, -35, -120, 82, -101, -54, 18, -90, -55, -53, -39, 17, -34, -109,
                    95, -19, -118, -121, -97, 94, -114, -61, 25, -76, -43, -39, -115, 84, -114, -113,
                    86,
                ),
                byteArrayOf(43, -124, -27, -23, -67, 100, -84, -14),
            ),
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    126, -72, 15, -90, -48, 85, -109, 124, 97, -13, 3, -32, -37, 30, -122, 108,
                    116, -76, 8, -69, -40, 11, -83, 101, 96, -20, 9, -94, -105, 65, -61, 116,
                ),
                byteArrayOf(5, -102, 108, -50, -75, 123, -14, 9),
            ),
        )

        /**
         * Every source is invoked inside the try, so a failure from any of them, including the
         * log-file lookups, ends in the fallback instead of propagating.
         */
        fun create(onError: (Exception) -> Unit): AgoraDiagnosisConfig {
            val enabledSource = SdkIsEnabledFunction(SdkDiagnosisManager)
            val levelSource = ::getCurrentLevel
            val audioCaptureSource = ::isAudioCaptureEnabled
            val rtcLogFile = SdkAgoraRtcLogFileFunction(SdkDiagnosisManager)
            val rtmLogFile = SdkAgoraRtmLogFileFunction(SdkDiagnosisManager)
            return try {
                val isEnabled = enabledSource() as Boolean
                val currentLevel = levelSource()
                val isAudioCaptureEnabled = audioCaptureSource()
                // At ESSENTIAL level, or when diagnosis is disabled, the file functions are never
                // invoked.
                val isLoggingEnabled = isEnabled && currentLevel != TmkDiagnosisLevel.ESSENTIAL
                // build checks the same condition again, so the gating above avoids needless
                // lookups but does not decide the result alone.
                build(
                    enabled = isEnabled,
                    level = currentLevel,
                    audioCaptureEnabled = isAudioCaptureEnabled,
                    rtcLogFile = if (isLoggingEnabled) rtcLogFile() as File? else null,
                    rtmLogFile = if (isLoggingEnabled) rtmLogFile() as File? else null,
                )
            } catch (e: Exception) {
                // The callback runs before the fallback is built; if onError itself throws, create
                // returns nothing.
                onError(e)
                fallbackDisabled()
            }
        }

        /**
         * Because enabled is false, build returns null paths and no engine parameters, so the
         * TRACE and audio-capture values here have no effect.
         */
        private fun fallbackDisabled(): AgoraDiagnosisConfig = build(
            enabled = false,
            level = TmkDiagnosisLevel.TRACE,
            audioCaptureEnabled = true,
            rtcLogFile = null,
            rtmLogFile = null,
        )

        fun build(
            enabled: Boolean,
            level: TmkDiagnosisLevel,
            audioCaptureEnabled: Boolean,
            rtcLogFile: File?,
            rtmLogFile: File?,
        ): AgoraDiagnosisConfig {
            // The check is repeated so that direct callers of build cannot get file paths at
            // ESSENTIAL level; for example, enabled true with ESSENTIAL gives null paths even when
            // files are passed.
            val isFileLoggingEnabled = enabled && level != TmkDiagnosisLevel.ESSENTIAL
            // logFileSizeInKb is fixed at 5120, which is 5 MiB, at every level.
            return AgoraDiagnosisConfig(
                enabled = enabled,
                rtcLogFilePath = rtcLogFile?.takeIf { isFileLoggingEnabled }?.absolutePath,
                rtmLogFilePath = rtmLogFile?.takeIf { isFileLoggingEnabled }?.absolutePath,
                logFileSizeInKb = 5120,
                rtcDebugEngineParameters = if (enabled && level == TmkDiagnosisLevel.TRACE && audioCaptureEnabled) {
                    // Every configuration that qualifies gets the same shared list instance; it
                    // requires enabled, TRACE and audio capture all to be true.
                    traceEngineParameters
                } else {
                    emptyList()
                },
            )
        }

        /**
         * These two helpers each call currentDiagnosisConfig separately, so the level and the
         * audio-capture flag come from two reads that could see different configurations.
         */
        fun getCurrentLevel(): TmkDiagnosisLevel {
            return SdkDiagnosisManager.currentDiagnosisConfig().level
        }

        fun isAudioCaptureEnabled(): Boolean {
            return SdkDiagnosisManager.currentDiagnosisConfig().audioCaptureEnabled
        }
    }
}
