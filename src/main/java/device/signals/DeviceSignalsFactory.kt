/*
 * Assembles a DeviceSignals value from a secure settings lookup, the app's package info, a
 * thumbprint from DeviceKeyStore and Build fields. The settings value is joined with the package
 * name and run through a MessageDigest, and the formatted digest bytes are joined into one string.
 * The companion exposes that hashing so callers can get an id hash without building the full
 * signals.
 */
package device.signals

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.crypto2.StringDecryptor
import co.rendania.translation.auth.model.AuthTokenIssueRequest
import java.security.MessageDigest

/**
 * Gathers the device signals: the signing key thumbprint, a hash of the package name and the
 * secure settings id, and a device profile. All fields are recomputed on each call.
 */
class DeviceSignalsFactory(private val keyManager: DeviceKeyStore = DeviceKeyStore()) {

    fun buildSignals(context: Context): DeviceSignals {
        // A null from Settings.Secure becomes an empty string, so the hash is still computed over
        // the package name followed by a colon.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(29, -36, 10, 93, 122, 98, 85, 118, 21, -42),
                byteArrayOf(124, -78, 110, 47, 21, 11, 49, 41)
            )
        ) ?: ""
        // runCatching turns a failed package lookup into an empty version name instead of an
        // exception, and a null versionName also yields empty.
        val versionName = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()?.versionName ?: ""
        // Read the signing key's thumbprint once per assembly.
        val keyThumbprint = DeviceKeyStore.fingerprint()
        val vendorScopedIdHash = hashPair(context.packageName, androidId)

        // Manufacturer and model are joined by a space and then trimmed, so an empty model leaves
        // just the manufacturer.
        val profile = AuthTokenIssueRequest.Device.Profile(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(25, -9, 118, -16, -93, -14, 78),
                byteArrayOf(120, -103, 18, -126, -52, -101, 42, -106)
            ),
            "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            Build.VERSION.RELEASE ?: "",
            versionName
        )

        return DeviceSignals(
            keyThumbprint = keyThumbprint,
            vendorScopedIdHash = vendorScopedIdHash,
            profile = profile
        )
    }

    companion object {
        /**
         * Computes only the id hash, with the same empty-string fallback when the settings value
         * is missing.
         */
        fun deriveVendorScopedId(context: Context): String {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-46, 121, -122, 8, 119, 105, -44, 32, -38, 115),
                    byteArrayOf(-77, 23, -30, 122, 24, 0, -80, 127)
                )
            ) ?: ""
            return hashPair(context.packageName, androidId)
        }

        /**
         * With package "a.b" and id "123" the hashed text is "a.b:123", and with an empty id it is
         * "a.b:".
         */
        fun hashPair(packageName: String, androidId: String): String =
            digestHex("$packageName:$androidId")

        /**
         * getInstance throws if the named algorithm is unavailable, and each digest byte is
         * formatted and the pieces are concatenated with no separator.
         */
        fun digestHex(input: String): String =
            MessageDigest.getInstance(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(90, 4, -76, -57, -75, 63, 88),
                    byteArrayOf(9, 76, -11, -22, -121, 10, 110, 42)
                )
            )
                .digest(input.toByteArray(Charsets.UTF_8))
                .joinToString("") {
                    // The format string is decrypted again for every digest byte.
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-45, -112, -49, -124),
                        byteArrayOf(-10, -96, -3, -4, 62, -93, 14, 104)
                    ).format(it)
                }
    }
}
