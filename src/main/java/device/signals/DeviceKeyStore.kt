/*
 * Supplies a per-device public key that is kept in a keystore under the tag from
 * OfflineAuthManager, together with its Base64 form and a digest fingerprint. Both
 * encodedPublicKey and fingerprint go through loadOrCreateKey. The first call to either one
 * therefore creates the keypair, and every later call reuses the stored entry. The fingerprint
 * formats each digest byte with one format string and joins the results with no separator.
 */
package device.signals

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.crypto2.StringDecryptor
import co.rendania.offlinesdk.OfflineAuthManager
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.util.Base64

/**
 * Only the companion is used, and the class itself holds no state.
 */
class DeviceKeyStore {
    companion object {
        /**
         * A getter reads the tag on every access, so lookups and generation always use
         * OfflineAuthManager's current value.
         */
        private val _keyTag get() = OfflineAuthManager.deviceKeyTag

        /** Base64 of the device public key's encoded form. */
        fun encodedPublicKey(): String =
            Base64.getEncoder().encodeToString(loadOrCreateKey().encoded)

        /** Digest of the device public key's encoded form, each byte formatted and joined into one string. */
        fun fingerprint(): String =
            MessageDigest.getInstance(StringDecryptor.stringFog.decrypt(byteArrayOf(-98, 45, 30, 42, -126, -90, 63), byteArrayOf(-51, 101, 95, 7, -80, -109, 9, 15)))
                .digest(loadOrCreateKey().encoded)
                .joinToString("") { StringDecryptor.stringFog.decrypt(byteArrayOf(24, 76, 112, 7), byteArrayOf(61, 124, 66, 127, -32, 4, -56, 112)).format(it) }

        /** Returns the stored public key for the device key tag, generating a new keypair if none exists. */
        fun loadOrCreateKey(): PublicKey {
            // load(null) initialises the keystore without an input stream, which is required
            // before any entry can be read.
            val keyStore = KeyStore.getInstance(StringDecryptor.stringFog.decrypt(byteArrayOf(-7, 80, 67, 48, 124, 125, 68, 110, -35, 71, 116, 54, 124, 102, 69), byteArrayOf(-72, 62, 39, 66, 19, 20, 32, 37))).apply { load(null) }
            // An existing entry is found through its certificate and returned at once, so once the
            // key exists later calls never generate another.
            keyStore.getCertificate(_keyTag)?.publicKey?.let { return it }
            // The algorithm and provider names are produced by the string decryptor at run time.
            val gen = KeyPairGenerator.getInstance(StringDecryptor.stringFog.decrypt(byteArrayOf(99, -109, -48), byteArrayOf(49, -64, -111, 99, -20, 76, -93, -114)), StringDecryptor.stringFog.decrypt(byteArrayOf(-103, -44, -92, -122, 80, -69, -115, -15, -67, -61, -109, -128, 80, -96, -116), byteArrayOf(-40, -70, -64, -12, 63, -46, -23, -70)))
            // The spec limits the key to decryption, a 2048-bit size, one digest and one padding,
            // and lets it be used without user authentication.
            gen.initialize(
                KeyGenParameterSpec.Builder(_keyTag, KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setDigests(StringDecryptor.stringFog.decrypt(byteArrayOf(70, 74, -64, -98, 104, 105, 49), byteArrayOf(21, 2, -127, -77, 90, 92, 7, 84)))
                    .setEncryptionPaddings(StringDecryptor.stringFog.decrypt(byteArrayOf(-113, -108, 33, -94, 56, 98, -64, 35, -87, -69, 3), byteArrayOf(-64, -43, 100, -14, 104, 3, -92, 71)))
                    .setUserAuthenticationRequired(false)
                    .build()
            )
            // Generating with a KeyGenParameterSpec stores the pair under the tag, and that stored
            // entry is what the certificate lookup finds on the next call. Only the public half is
            // returned.
            return gen.generateKeyPair().public
        }
    }
}
