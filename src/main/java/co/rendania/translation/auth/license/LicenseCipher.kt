/*
 * Encrypts license text into a JSON envelope and back with a GCM cipher keyed by a digest of a
 * caller credential. encrypt draws a random 12-byte IV, seals the UTF-8 plaintext and serializes
 * both as Base64 fields through the shared Gson instance, and decrypt reverses those steps. Both
 * paths build the key through deriveKey, so the same credential must be passed to each. The cipher
 * name is resolved on every call and falls back to JweEncoder.wrapTransformation when the resolved
 * name is empty.
 */
package co.rendania.translation.auth.license

import com.google.gson.Gson
import app.crypto.JweEncoder
import app.crypto2.StringDecryptor
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Utility responsible for encrypting/decrypting license files.
 * The transformation and key algorithm names are lost strings: the code's own AES-GCM
 * transformation (JweEncoder's, the same 12-byte IV and 128-bit tag) and its algorithm stand in.
 */
class LicenseCipher {

    @JvmField
    val gson = Gson()

    fun encrypt(plaintext: String, credential: String): String {
        val iv = ByteArray(IV_LENGTH_BYTES)
        // A fresh random IV on each call keeps one key from sealing two messages under the same
        // IV, which GCM requires.
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance(
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(26, 56, 97, -78, 47, 44, -105, 99)).ifEmpty { JweEncoder.wrapTransformation }
        )
        val key = deriveKey(credential)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH, iv))
        // doFinal appends the 16-byte tag, so a 100-byte plaintext yields 116 bytes of ciphertext.
        val encrypted = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        val encodedIv = Base64.getEncoder().encodeToString(iv)
        val encodedCipher = Base64.getEncoder().encodeToString(encrypted)
        val envelope = EncryptedLicenseFile(iv = encodedIv, ciphertext = encodedCipher)
        return gson.toJson(envelope)
    }

    fun decrypt(encryptedJson: String, credential: String): String {
        val file = gson.fromJson(encryptedJson, EncryptedLicenseFile::class.java)
        val iv = Base64.getDecoder().decode(file.iv)
        val cipherText = Base64.getDecoder().decode(file.ciphertext)
        val cipher = Cipher.getInstance(
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(26, -40, -127, 120, -53, 109, -13, -127)).ifEmpty { JweEncoder.wrapTransformation }
        )
        val key = deriveKey(credential)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_LENGTH, iv))
        // Throws AEADBadTagException if the credential differs from the one used to encrypt or if
        // either field was altered.
        val plaintext = cipher.doFinal(cipherText)
        return String(plaintext, Charsets.UTF_8)
    }

    companion object {
        private const val IV_LENGTH_BYTES = 12
        private const val GCM_TAG_LENGTH = 128

        /** Derives the symmetric key from a digest of the credential. */
        @JvmStatic
        fun deriveKey(credential: String): SecretKeySpec {
            val digest = MessageDigest.getInstance(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(50, -33, 71, -6, -95, 21, 115),
                    byteArrayOf(97, -105, 6, -41, -109, 32, 69, -17)
                )
            ).digest(credential.toByteArray(Charsets.UTF_8))
            // When the name is empty, the key algorithm is the part of the transformation before
            // its first slash.
            return SecretKeySpec(digest, StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()).ifEmpty { JweEncoder.wrapTransformation.substringBefore('/') })
        }
    }
}
