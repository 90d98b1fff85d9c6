/*
 * Holds one encrypted license file: version and algorithm labels plus the IV and ciphertext
 * strings.
 */
package co.rendania.translation.auth.license

import app.crypto2.StringDecryptor

internal data class EncryptedLicenseFile(
    val version: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(0x45),
        byteArrayOf(0x74, 0xcf.toByte(), 0xa1.toByte(), 0x1a, 0x2a, 0x54, 0xd4.toByte(), 0x8a.toByte()),
    ),
    val alg: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(0xe5.toByte(), 0xc2.toByte(), 0xd9.toByte(), 0x4b, 0x70, 0x4c, 0x88.toByte()),
        byteArrayOf(
            0xa4.toByte(),
            0x87.toByte(),
            0x8a.toByte(),
            0x66,
            0x37,
            0x0f,
            0xc5.toByte(),
            0xc9.toByte(),
        ),
    ),
    val iv: String = "",
    val ciphertext: String = "",
)
