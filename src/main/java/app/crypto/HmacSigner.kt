/*
 * Computes a MAC of a byte array under a key, using an algorithm name that StringDecryptor yields
 * once when the object loads; every call creates its own Mac instance, so calls share no Mac
 * state.
 */
package app.crypto

import app.crypto2.StringDecryptor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object HmacSigner {

    @JvmField
    val ALGORITHM: String = StringDecryptor.decrypt(
        byteArrayOf(-105, -119, -91, 81, 25, -126, 89, 33, -22, -46),
        byteArrayOf(-33, -28, -60, 50, 74, -54, 24, 19)
    )

    @JvmStatic
    fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance(ALGORITHM)
        val keySpec = if (key.isNotEmpty()) {
            SecretKeySpec(key, ALGORITHM)
        } else {
            SecretKeySpec(ByteArray(32), ALGORITHM) // SecretKeySpec rejects an empty key
        }
        mac.init(keySpec)
        return mac.doFinal(data)
    }
}
