/*
 * Builds the list of JWE recipients for diagnosis output, together with a name, a compression
 * setting and a limit. Factory.build tries the built-in recipient first, then an optional host
 * key, and turns each failure into a warning instead of an exception. The caller gets a
 * BuildResult whose config is null only when no recipient could be built. In the finished
 * instance, recipientIds keeps the same order as recipients, so the built-in entry comes first
 * when both are present.
 */
package app.crypto

import app.crypto.JweEncoder.Recipient
import app.crypto2.StringDecryptor
import java.util.Base64

class DiagnosisRecipients(
    recipients: List<Recipient>,
    val name: String,
    val compression: String = JweEncoder.deflateCompression,
    val limit: Int = DEFAULT_LIMIT,
) {
    val recipients: List<Recipient> = recipients
    /**
     * Ids are read once at construction and follow the order of recipients index for index.
     */
    val recipientIds: List<String> = recipients.map { it.kid }

    /**
     * Warnings can be non-empty even when config is set, for example when the built-in key decoded
     * but the host key was rejected.
     */
    class BuildResult(
        val config: DiagnosisRecipients?,
        val warnings: List<String>,
    )

    companion object Factory {
        /**
         * Collects the built-in recipient and, if given and valid, the host recipient.
         * Problems are reported as warnings; with no recipient the config is null.
         */
        fun build(
            name: String,
            limit: Int,
            hostPublicKey: String?,
            compression: String,
        ): BuildResult {
            val recipients = mutableListOf<Recipient>()
            val warnings = mutableListOf<String>()

            // runCatching catches any Throwable from Base64 decoding or point decoding, so a
            // malformed built-in key adds a warning instead of aborting the build.
            runCatching {
                val publicKey = EcKeys.decodePoint(Base64.getDecoder().decode(OFFICIAL_KEY))
                recipients.add(Recipient(OFFICIAL_ID, publicKey))
            }.onFailure {
                warnings += "built-in diagnosis recipient key is invalid: ${it.message}"
            }

            // A null, empty or whitespace-only host key is skipped without any warning.
            if (!hostPublicKey.isNullOrBlank()) {
                runCatching {
                    val publicKey = EcKeys.parsePublicKey(hostPublicKey)
                    // The kid is a fingerprint of the encoded point, so the same host key always
                    // yields the same kid.
                    val kid = EcKeys.hostFingerprint(EcKeys.encodePoint(publicKey))
                    recipients.add(Recipient(kid, publicKey))
                }.onFailure {
                    warnings += "host diagnosis public key rejected, falling back to official recipient only: ${it.message}"
                }
            }

            // This is reached only when the built-in key failed and the host key was absent or
            // rejected; one more warning is added.
            if (recipients.isEmpty()) {
                warnings += StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        109, 86, -60, -85, 19, -93, -49, -115,
                        102, 25, -128, -73, 1, -91, -61, -114,
                        112, 80, -105, -2, 18, -89, -50, -120,
                        115, 80, -127, -80, 20, -18, -115, -123,
                        106, 74, -113, -2, 12, -83, -54, -122,
                        106, 87, -125, -2, 13, -73, -34, -107,
                        35, 91, -127, -2, 4, -85, -34, -128,
                        97, 85, -127, -70,
                    ),
                    byteArrayOf(3, 57, -28, -34, 96, -62, -83, -31),
                )
                return BuildResult(null, warnings)
            }

            return BuildResult(
                DiagnosisRecipients(
                    recipients = recipients,
                    name = name,
                    compression = compression,
                    limit = limit,
                ),
                warnings,
            )
        }

        /**
         * Both values are decrypted once when the companion initializes, which happens before
         * build can run. OFFICIAL_KEY is read in build as Base64.
         */
        val OFFICIAL_ID = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-97, -123, -54, -54, 25, 1, 126, -118, -58, -38, -111, -43, 75),
            byteArrayOf(-21, -24, -95, -25, 125, 104, 31, -19),
        )
        val OFFICIAL_KEY = StringDecryptor.stringFog.decrypt(
            byteArrayOf(
                -59, -94, 115, -21, 36, 7, 17, 55,
                -48, -40, 107, -49, 113, 29, 60, 11,
                -75, -106, 52, -21, 65, 56, 40, 90,
                -22, -121, 43, -22, 32, 39, 16, 38,
                -33, -46, 94, -75, 68, 71, 76, 2,
                -73, -47, 45, -74, 119, 22, 85, 58,
                -51, -119, 94, -66, 118, 22, 19, 76,
                -27, -84, 42, -31, 86, 74, 41, 22,
                -55, -93, 41, -30, 121, 63, 4, 38,
                -14, -110, 91, -78, 65, 55, 44, 14,
                -13, -112, 126, -42, 77, 31, 13, 94,
            ),
            byteArrayOf(-121, -32, 31, -122, 21, 114, 126, 99),
        )
        /**
         * This is used as the default limit in the primary constructor.
         */
        const val DEFAULT_LIMIT = 4096
    }
}
