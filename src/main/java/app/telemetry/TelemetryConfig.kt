/*
 * Holds the app id, secret and region for the translation SDK's telemetry, each defaulting to a
 * string produced by StringDecryptor.stringFog.decrypt from two byte arrays. configure replaces
 * all three at once and substitutes a decrypted fallback for any blank argument. buildTelemetry
 * packs the current values into a TmkLingCastTelemetryContext for
 * TmkTranslationSDK.getOrCreateLingCastTelemetry. Call configure before buildTelemetry when
 * overrides are needed, since the context is built from the fields as they stand at call time.
 */
package app.telemetry

import app.crypto2.StringDecryptor
import app.session.TmkLingCastTelemetryContext
import co.rendania.translation.TmkTranslationSDK
import session.AuthManager as DiagnosisReporter

class TelemetryConfig {

    init {
        // Decrypted once at construction; the result is not used
        StringDecryptor.stringFog.decrypt(byteArrayOf(
            0x81.toByte(), 0xf7.toByte(), 0x32.toByte(), 0x4a.toByte(),
            0xbf.toByte(), 0xbd.toByte(), 0xbf.toByte(), 0xed.toByte(), 0xb4.toByte()
        ), byteArrayOf(
            0xc0.toByte(), 0x90.toByte(), 0x5d.toByte(), 0x38.toByte(),
            0xde.toByte(), 0xee.toByte(), 0xcb.toByte(), 0x8c.toByte()
        ))
    }

    /**
     * Set at construction; the public setter or configure may replace it later, and buildTelemetry
     * reads whatever value it holds at that moment.
     */
    var appId: String = StringDecryptor.stringFog.decrypt(byteArrayOf(0x9b.toByte(), 0xfa.toByte(), 0x31.toByte(), 0xce.toByte(), 0x66.toByte(), 0xd1.toByte(), 0xf9.toByte()), byteArrayOf(0xee.toByte(), 0x94.toByte(), 0x5a.toByte(), 0xa0.toByte(), 0x09.toByte(), 0xa6.toByte(), 0x97.toByte(), 0xca.toByte()))
    var appSecret: String = StringDecryptor.stringFog.decrypt(byteArrayOf(0xff.toByte(), 0x57.toByte(), 0x92.toByte(), 0x68.toByte(), 0xe6.toByte(), 0x0f.toByte(), 0x22.toByte()), byteArrayOf(0x8a.toByte(), 0x39.toByte(), 0xf9.toByte(), 0x06.toByte(), 0x89.toByte(), 0x78.toByte(), 0x4c.toByte(), 0xec.toByte()))
    var region: String = StringDecryptor.stringFog.decrypt(byteArrayOf(0xd9.toByte(), 0x16.toByte(), 0x7e.toByte(), 0x56.toByte(), 0xc1.toByte(), 0xdf.toByte(), 0xee.toByte()), byteArrayOf(0xac.toByte(), 0x78.toByte(), 0x15.toByte(), 0x38.toByte(), 0xae.toByte(), 0xa8.toByte(), 0x80.toByte(), 0x00.toByte()))


    fun configure(appId: String, appSecret: String, region: String): Unit = run {
        // ifBlank treats empty and whitespace-only input alike, and the decrypt lambda runs only
        // in that case; for example configure("", "s", " ") keeps "s" as the secret and takes
        // fallbacks for the id and region.
        this.appId = appId.ifBlank {  StringDecryptor.stringFog.decrypt(byteArrayOf(0x85.toByte(), 0x5f.toByte(), 0x0e.toByte(), 0x44.toByte(), 0xce.toByte(), 0xe8.toByte(), 0xac.toByte()), byteArrayOf(0xf0.toByte(), 0x31.toByte(), 0x65.toByte(), 0x2a.toByte(), 0xa1.toByte(), 0x9f.toByte(), 0xc2.toByte(), 0x19.toByte())) }

        this.appSecret = appSecret.ifBlank {  StringDecryptor.stringFog.decrypt(byteArrayOf(0x79.toByte(), 0x68.toByte(), 0x41.toByte(), 0xd2.toByte(), 0x27.toByte(), 0x58.toByte(), 0xcf.toByte()), byteArrayOf(0x0c.toByte(), 0x06.toByte(), 0x2a.toByte(), 0xbc.toByte(), 0x48.toByte(), 0x2f.toByte(), 0xa1.toByte(), 0x09.toByte())) }

        this.region = region.ifBlank {  StringDecryptor.stringFog.decrypt(byteArrayOf(0xf0.toByte(), 0x4f.toByte(), 0xfd.toByte(), 0x57.toByte(), 0xd9.toByte(), 0xe3.toByte(), 0x34.toByte()), byteArrayOf(0x85.toByte(), 0x21.toByte(), 0x96.toByte(), 0x39.toByte(), 0xb6.toByte(), 0x94.toByte(), 0x5a.toByte(), 0x53.toByte())) }

    }

    fun buildTelemetry(): DiagnosisReporter {
        // No caching happens in this class: each call builds a new context from the three fields.
        return TmkTranslationSDK.getOrCreateLingCastTelemetry(
            TmkLingCastTelemetryContext(
                modeName = appSecret,
                transEngineName = region,
                deviceType = appId,
            )
        )
    }

}
