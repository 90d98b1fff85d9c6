/*
 * Holds the language pair plus the mode, engine and device labels that describe one telemetry
 * session. The language fields default to empty strings, and the other three default to values
 * returned by StringDecryptor.stringFog.
 */
package app.session

import app.crypto2.StringDecryptor

/**
 * Default expressions run on every construction that omits them, so each such instance calls
 * decrypt again. Equality and copy cover all five fields.
 */
data class TmkLingCastTelemetryContext(
    val sourceLanguage: String = "",
    val targetLanguage: String = "",
    // Remaining defaults are stored as StringFog-encrypted byte arrays
    val modeName: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(55, -3, -46, 87, -115, -72, -25),
        byteArrayOf(66, -109, -71, 57, -30, -49, -119, -78)
    ),
    val transEngineName: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(48, -11, -119, -112, -122, 44, -10),
        byteArrayOf(69, -101, -30, -2, -23, 91, -104, 58)
    ),
    val deviceType: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-52, -54, 17, 126, -62, 83, 79),
        byteArrayOf(-71, -92, 122, 16, -83, 36, 33, -9)
    )
)
