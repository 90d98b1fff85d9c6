/*
 * Builds a JSON header that wraps one freshly generated 32-byte content key for each listed
 * recipient, and returns that header's UTF-8 bytes with the raw content key and a random salt. For
 * every recipient, encrypt makes a new key pair on EcKeys.curveName and runs a key agreement
 * against the recipient's public key. It turns the shared secret into a 32-byte wrapping key with
 * an HMAC extract-and-expand step through HmacSigner, then encrypts the content key under a fresh
 * 12-byte nonce. The header is assembled in a fixed order in one StringBuilder through
 * appendJsonString, with literal fragments and algorithm names taken from the shared fog decryptor
 * when the object is first initialized. EncryptedPayload then hashes the finished header bytes.
 */
package app.crypto

import app.crypto2.StringDecryptor
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Security
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object JweEncoder {
    /**
     * One decryptor shared by every property and method here; the properties that call it are
     * evaluated once, when JweEncoder is first touched, so a failure there surfaces at that first
     * access.
     */
    private val fog = StringDecryptor.stringFog
    val emptyBytes: ByteArray = byteArrayOf()
    val recipientsLabel = fog.decrypt(
        byteArrayOf(
            0x24.toByte(),
            0xF3.toByte(),
            0xAB.toByte(),
            0x12.toByte(),
            0x01.toByte(),
            0x49.toByte(),
            0x30.toByte(),
            0x7F.toByte(),
            0x57.toByte()
        ), byteArrayOf(0x61.toByte(), 0xB0.toByte(), 0xEF.toByte(), 0x5A.toByte(), 0x2C.toByte(), 0x19.toByte(), 0x02.toByte(), 0x4A.toByte())
    )
    val headerLabel = fog.decrypt(emptyBytes, byteArrayOf(0x8C.toByte(), 0xAF.toByte(), 0x0F.toByte(), 0x10.toByte(), 0x8B.toByte(), 0x52.toByte(), 0x8A.toByte(), 0x4B.toByte()))
    val contentLabel = fog.decrypt(emptyBytes, byteArrayOf(0xCB.toByte(), 0x9A.toByte(), 0xF7.toByte(), 0xED.toByte(), 0x89.toByte(), 0x19.toByte(), 0x25.toByte(), 0xDF.toByte()))
    val deflateCompression = fog.decrypt(emptyBytes, byteArrayOf(0x37.toByte(), 0xC4.toByte(), 0xC9.toByte(), 0x57.toByte(), 0xF3.toByte(), 0x88.toByte(), 0xBB.toByte(), 0xF9.toByte()))
    val ciphertextLabel = fog.decrypt(emptyBytes, byteArrayOf(0xFC.toByte(), 0x61.toByte(), 0xCB.toByte(), 0x8B.toByte(), 0x96.toByte(), 0x5A.toByte(), 0x16.toByte(), 0x1E.toByte()))

    const val version = 1
    const val keyLength = 32
    const val saltLength = 4
    const val nonceLength = 12
    const val gcmTagLength = 128
    const val aesBlockSize = 16
    val hkdfInfo = fog.decrypt(emptyBytes, byteArrayOf(0xB7.toByte(), 0xAC.toByte(), 0x11.toByte(), 0x90.toByte(), 0xE4.toByte(), 0x99.toByte(), 0x7F.toByte(), 0x8C.toByte())).toByteArray(Charsets.US_ASCII)
    /**
     * A single generator supplies the content key, the salt and every per-recipient nonce.
     */
    val random = SecureRandom()
    val wrapTransformation = fog.decrypt(byteArrayOf(0x49.toByte(), 0xE6.toByte(), 0xC2.toByte(), 0xAE.toByte(), 0xAD.toByte(), 0x1F.toByte(), 0xA6.toByte(), 0x4B.toByte(), 0x46.toByte(), 0xCC.toByte(), 0xC1.toByte(), 0xE0.toByte(), 0x8E.toByte(), 0x38.toByte(), 0x82.toByte(), 0x0A.toByte(), 0x6F.toByte()), byteArrayOf(0x08.toByte(), 0xA3.toByte(), 0x91.toByte(), 0x81.toByte(), 0xEA.toByte(), 0x5C.toByte(), 0xEB.toByte(), 0x64.toByte()))

    /**
     * Recipients are written in list order and extraHeaders in the map's insertion order, so the
     * same inputs always give the same header layout, though its random parts differ on each call.
     */
    fun encrypt(
        recipients: List<Recipient>, compression: String, blockSize: Int, extraHeaders: LinkedHashMap<String, String>
    ): EncryptedPayload {
        // Rejects an empty list before any random bytes are drawn, since a header with no wrapped
        // key could never be opened.
        if (recipients.isEmpty()) {
            throw IllegalArgumentException(fog.decrypt(byteArrayOf(0xAC.toByte(), 0xB4.toByte(), 0x8E.toByte(), 0x8E.toByte(), 0x84.toByte(), 0x9D.toByte(), 0xC5.toByte(), 0xFA.toByte(), 0xED.toByte(), 0xAF.toByte(), 0xC0.toByte(), 0x87.toByte(), 0xC1.toByte(), 0x8E.toByte(), 0xD3.toByte(), 0xED.toByte(), 0xA4.toByte(), 0xB0.toByte(), 0xC7.toByte(), 0x87.toByte(), 0x8F.toByte(), 0x88.toByte(), 0x96.toByte(), 0xE7.toByte(), 0xBE.toByte(), 0xE0.toByte(), 0xDC.toByte(), 0x87.toByte(), 0x90.toByte(), 0x89.toByte(), 0xDF.toByte(), 0xFC.toByte(), 0xA8.toByte(), 0xA4.toByte()), byteArrayOf(0xCD.toByte(), 0xC0.toByte(), 0xAE.toByte(), 0xE2.toByte(), 0xE1.toByte(), 0xFC.toByte(), 0xB6.toByte(), 0x8E.toByte())))
        }
        // The content key is generated once and wrapped separately for each recipient; it leaves
        // this method unwrapped inside EncryptedPayload, so the caller owns it.
        val cek = ByteArray(keyLength).also(random::nextBytes)
        // Four random bytes, written base64 into the header; four bytes encode to eight
        // characters, the last two being padding.
        val salt = ByteArray(saltLength).also(random::nextBytes)
        val json = StringBuilder().apply {
            append('{')
            append(fog.decrypt(emptyBytes, byteArrayOf(0x83.toByte(), 0xDA.toByte(), 0xEB.toByte(), 0x31.toByte(), 0xA7.toByte(), 0xB2.toByte(), 0x20.toByte(), 0xE3.toByte()))).append(version)
            append(fog.decrypt(emptyBytes, byteArrayOf(0xB8.toByte(), 0x2F.toByte(), 0xD3.toByte(), 0xA1.toByte(), 0x44.toByte(), 0x5E.toByte(), 0xEE.toByte(), 0xA6.toByte())))
            appendJsonString(recipientsLabel)
            append(fog.decrypt(emptyBytes, byteArrayOf(0x48.toByte(), 0xEC.toByte(), 0x26.toByte(), 0xB1.toByte(), 0xF0.toByte(), 0x8E.toByte(), 0xE8.toByte(), 0xD1.toByte())))
            appendJsonString(headerLabel)
            append(fog.decrypt(emptyBytes, byteArrayOf(0xB5.toByte(), 0x4B.toByte(), 0x62.toByte(), 0xE2.toByte(), 0x55.toByte(), 0x01.toByte(), 0x4F.toByte(), 0x5C.toByte())))
            appendJsonString(contentLabel)
            append(fog.decrypt(emptyBytes, byteArrayOf(0xD6.toByte(), 0x47.toByte(), 0xC0.toByte(), 0x66.toByte(), 0x4E.toByte(), 0x9E.toByte(), 0x09.toByte(), 0x17.toByte())))
            appendJsonString(compression)
            append(fog.decrypt(emptyBytes, byteArrayOf(0x0F.toByte(), 0x42.toByte(), 0xA9.toByte(), 0x0E.toByte(), 0x4E.toByte(), 0x25.toByte(), 0x33.toByte(), 0x25.toByte()))).append(blockSize)
            append(fog.decrypt(emptyBytes, byteArrayOf(0xBC.toByte(), 0x7A.toByte(), 0x40.toByte(), 0x97.toByte(), 0xA5.toByte(), 0x36.toByte(), 0x6A.toByte(), 0x4B.toByte())))
            appendJsonString(toB64(salt))
            append(fog.decrypt(emptyBytes, byteArrayOf(0x9C.toByte(), 0xE1.toByte(), 0x80.toByte(), 0xCD.toByte(), 0xC5.toByte(), 0xA6.toByte(), 0x14.toByte(), 0xE5.toByte())))

            recipients.forEachIndexed { index, recipient ->
                if (index > 0) append(',')
                // A new key pair per recipient gives each one an independent shared secret, even
                // when two recipients share a public key.
                val pair = KeyPairGenerator.getInstance(
                    fog.decrypt(byteArrayOf(0xB9.toByte(), 0x82.toByte()), byteArrayOf(0xFC.toByte(), 0xC1.toByte(), 0xE2.toByte(), 0xA9.toByte(), 0xC4.toByte(), 0x25.toByte(), 0xE6.toByte(), 0x04.toByte()))
                ).apply { initialize(ECGenParameterSpec(EcKeys.curveName)) }.generateKeyPair()

                // The encoded ephemeral point goes into this recipient's header entry so that the
                // holder of the matching private key can repeat the agreement.
                val ephemeralPoint = EcKeys.encodePoint(pair.public as ECPublicKey)
                val recipientPoint = EcKeys.encodePoint(recipient.publicKey)
                // If the decrypted algorithm name comes out empty, agreementFor picks a provider
                // algorithm that accepts this private key. doPhase throws if the recipient key
                // does not fit that agreement, which aborts the whole call.
                val sharedSecret = KeyAgreement.getInstance(fog.decrypt(emptyBytes, byteArrayOf(0x25.toByte(), 0xB5.toByte(), 0xA8.toByte(), 0xD0.toByte(), 0xDE.toByte(), 0xFD.toByte(), 0xF3.toByte(), 0xB3.toByte())).ifEmpty { agreementFor(pair.private) }).apply {
                    init(pair.private)
                    doPhase(recipient.publicKey, true)
                }.generateSecret()

                // The extract step mixes both encoded points into the derivation, so the derived
                // key is bound to this particular pair of public points as well as to the secret.
                val prk = HmacSigner.hmac(ephemeralPoint + recipientPoint, sharedSecret)
                val info = hkdfInfo
                val okmLength = keyLength
                val okm = ByteArray(okmLength)
                var generated = 0
                var counter = 1
                var previous = ByteArray(0)
                // HKDF expand: T(n) = HMAC(prk, T(n-1) || info || n)
                while (generated < okmLength) {
                    val input = ByteArray(previous.size + info.size + 1)
                    previous.copyInto(input)
                    info.copyInto(input, previous.size)
                    input[input.lastIndex] = counter.toByte()
                    previous = HmacSigner.hmac(prk, input)
                    // Taking at most 32 bytes per round assumes HmacSigner.hmac returns 32 bytes;
                    // a shorter final round would copy only what is still missing.
                    val take = minOf(32, okmLength - generated)
                    previous.copyInto(okm, generated, 0, take)
                    generated += take
                    counter++
                }
                // Each wrapping key gets its own fresh nonce, and the nonce is stored in front of
                // the wrapped key because the reader needs it to decrypt.
                val nonce = ByteArray(nonceLength).also(random::nextBytes)
                // With a 128-bit tag, doFinal returns the 32 encrypted key bytes followed by a
                // 16-byte tag, so nonce plus output is 12 + 48 = 60 bytes, or 80 base64
                // characters.
                val encryptedKey = Cipher.getInstance(wrapTransformation).apply {
                    init(
                        Cipher.ENCRYPT_MODE,
                        SecretKeySpec(okm, fog.decrypt(emptyBytes, byteArrayOf()).ifEmpty { algorithm.substringBefore('/') }),
                        GCMParameterSpec(gcmTagLength, nonce)
                    )
                }.doFinal(cek)
                // Both buffers are cleared only after doFinal has used okm; moving these lines
                // above the cipher call would wrap the key under zeros.
                sharedSecret.fill(0)
                okm.fill(0)

                // Each entry is built in its own buffer and appended whole, so the comma written
                // at the top of the loop always sits between complete entries.
                append(
                    buildString {
                        append(fog.decrypt(emptyBytes, byteArrayOf()))
                        appendJsonString(recipient.kid)
                        append(fog.decrypt(emptyBytes, byteArrayOf()))
                        appendJsonString(toB64(ephemeralPoint))
                        append(fog.decrypt(emptyBytes, byteArrayOf()))
                        appendJsonString(toB64(nonce + encryptedKey))
                        append('}')
                    } )
            }
            // After the recipient entries are closed, extraHeaders follow as key:value pairs; an
            // empty map adds nothing between this fragment and the closing one.
            append(fog.decrypt(byteArrayOf(0x1B.toByte(), 0xBD.toByte(), 0x9A.toByte(), 0x94.toByte(), 0xED.toByte(), 0x22.toByte(), 0xFC.toByte(), 0xD0.toByte(), 0x7C.toByte(), 0xEA.toByte()), byteArrayOf(0x46.toByte(), 0x91.toByte(), 0xB8.toByte(), 0xF9.toByte(), 0x88.toByte(), 0x56.toByte(), 0x9D.toByte(), 0xF2.toByte())))
            extraHeaders.entries.forEachIndexed { index, (key, value) ->
                if (index > 0) append(',')
                appendJsonString(key).append(':')
                appendJsonString(value)
            }
            append(fog.decrypt(byteArrayOf(0x25.toByte(), 0x9C.toByte()), byteArrayOf(0x58.toByte(), 0xE1.toByte(), 0x4E.toByte(), 0xDB.toByte(), 0x32.toByte(), 0x57.toByte(), 0x4A.toByte(), 0x80.toByte())))
        }.toString()
        // The digest and any later reader see exactly these bytes, so changing the order of
        // appends changes both.
        val headerBytes = json.toByteArray(Charsets.UTF_8)
        return EncryptedPayload(headerBytes, cek, salt, compression)
    }

    /**
     * kid is written into the header through appendJsonString, so quotes or control characters in
     * it cannot break the JSON.
     */
    data class Recipient(val kid: String, val publicKey: ECPublicKey)

    /**
     * Holds the header bytes, the content key and the salt exactly as encrypt produced them;
     * digest is computed once, at construction.
     */
    class EncryptedPayload(val headerBytes: ByteArray, val contentKey: ByteArray, val salt: ByteArray, compression: String) {
        val digest: ByteArray = fog.decrypt(byteArrayOf(), byteArrayOf(0x30.toByte(), 0xF3.toByte(), 0xFE.toByte(), 0xAB.toByte(), 0x24.toByte(), 0xFF.toByte(), 0x6D.toByte(), 0xE4.toByte()))
            .let { name -> if (name.isEmpty()) emptyBytes else MessageDigest.getInstance(name).digest(headerBytes) } // no hash name set: no digest
    }
    /**
     * Wraps s in quotes and escapes each character that JSON forbids raw; it returns the same
     * builder so that calls can be chained, as in the extraHeaders loop.
     */
    fun StringBuilder.appendJsonString(s: String): StringBuilder {
        append('"')
        for (char in s) {
            when (char) {
                '"' -> append(fog.decrypt(byteArrayOf(0xBD.toByte(), 0x8D.toByte()), byteArrayOf(0xE1.toByte(), 0xAF.toByte(), 0xD7.toByte(), 0x00.toByte(), 0x5E.toByte(), 0x9D.toByte(), 0x47.toByte(), 0x04.toByte())))

                '\\' -> append(fog.decrypt(byteArrayOf(0x63.toByte(), 0xBC.toByte()), byteArrayOf(0x3F.toByte(), 0xE0.toByte(), 0x78.toByte(), 0xF8.toByte(), 0x9F.toByte(), 0xAD.toByte(), 0x1E.toByte(), 0x56.toByte())))
                '\n' -> append(fog.decrypt(byteArrayOf(0xC8.toByte(), 0x7F.toByte()), byteArrayOf(0x94.toByte(), 0x11.toByte(), 0x4D.toByte(), 0xC9.toByte(), 0xC7.toByte(), 0x41.toByte(), 0xDF.toByte(), 0x0E.toByte())))
                '\r' -> append(fog.decrypt(byteArrayOf(0xC1.toByte(), 0x11.toByte()), byteArrayOf(0x9D.toByte(), 0x63.toByte(), 0xE2.toByte(), 0xC8.toByte(), 0x02.toByte(), 0x2B.toByte(), 0xEE.toByte(), 0x19.toByte())))
                '\t' -> append(fog.decrypt(byteArrayOf(0x38.toByte(), 0x34.toByte()), byteArrayOf(0x64.toByte(), 0x40.toByte(), 0xB1.toByte(), 0x94.toByte(), 0xC6.toByte(), 0x42.toByte(), 0x81.toByte(), 0x8F.toByte())))
                '\b' -> append(fog.decrypt(byteArrayOf(0x30.toByte(), 0x8B.toByte()), byteArrayOf(0x6C.toByte(), 0xE9.toByte(), 0x89.toByte(), 0x5C.toByte(), 0xC0.toByte(), 0xEB.toByte(), 0x63.toByte(), 0xD9.toByte())))
                '\u000C' -> append(fog.decrypt(byteArrayOf(0xAF.toByte(), 0x01.toByte()), byteArrayOf(0xF3.toByte(), 0x67.toByte(), 0x07.toByte(), 0x83.toByte(), 0x29.toByte(), 0xD2.toByte(), 0x71.toByte(), 0xA5.toByte())))
                else -> if (char.code < 0x20) {
                    // Any other character below 0x20 has its code passed to a format pattern, so
                    // each control character gets an escape and never appears raw.
                    append(fog.decrypt(byteArrayOf(0xAC.toByte(), 0xCB.toByte(), 0xB2.toByte(), 0xFE.toByte(), 0x06.toByte(), 0xBD.toByte()), byteArrayOf(0xF0.toByte(), 0xBE.toByte(), 0x97.toByte(), 0xCE.toByte(), 0x32.toByte(), 0xC5.toByte(), 0x87.toByte(), 0x57.toByte())).format(*arrayOf(char.code)))
                } else append(char)
            }
        }
        append('"')
        return this
    }
    /** With no key agreement name set: the name of the platform's first key agreement that takes this key. */
    fun agreementFor(key: PrivateKey): String = Security.getProviders().asSequence().flatMap { it.services.asSequence() }
        .filter { it.type == KeyAgreement::class.java.simpleName }
        .first { runCatching { KeyAgreement.getInstance(it.algorithm, it.provider).init(key) }.isSuccess }.algorithm

    /**
     * Uses the standard padded base64 alphabet, not the URL-safe one.
     */
    fun toB64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    /**
     * Writes value into four bytes starting at offset, most significant byte first: 0x01020304
     * becomes 01 02 03 04. offset + 3 must be inside the array, or the first write out of range
     * throws.
     */
    fun ByteArray.writeIntBigEndian(value: Int, offset: Int) {
        this[offset] = value.ushr(24).toByte()
        this[offset + 1] = value.ushr(16).toByte()
        this[offset + 2] = value.ushr(8).toByte()
        this[offset + 3] = value.toByte()
    }
}
