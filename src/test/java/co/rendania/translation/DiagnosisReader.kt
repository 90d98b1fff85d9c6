/*
 * Decrypts a diagnosis log file written by RollingLogWriter for one recipient. It parses the
 * header, agrees an EC secret with the recipient's private key and derives a wrapping key in the
 * shape of HKDF's extract and single-block expand, then unwraps the content key. The blocks that
 * follow are decrypted in order under a sequence-based nonce and inflated when the header names
 * deflate. DiagnosisTest uses it to show that an encrypted file hides its text yet reads back for
 * a host key holder.
 */
package co.rendania.translation

import app.crypto.EcKeys
import app.crypto.HmacSigner
import app.crypto.JweEncoder
import app.crypto.RollingLogWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.interfaces.ECPublicKey
import java.util.Base64
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Reads an encrypted diagnosis file back, as the holder of one recipient's private key does. */
object DiagnosisReader {
    /**
     * The file format RollingLogWriter and JweEncoder define, as the holder of a recipient's key reads it:
     * prefix, version, header length and header; the header's strings give the salt and, after the
     * recipient's kid, its ephemeral key and its wrapped content key; then length-prefixed AES-GCM blocks.
     */
    fun readBack(file: File, kid: String, keys: KeyPair): String {
        val buf = ByteBuffer.wrap(file.readBytes())
        // Skips a leading prefix the length of JweEncoder.emptyBytes; the version byte follows it.
        buf.position(JweEncoder.emptyBytes.size)
        // A version mismatch throws IllegalStateException rather than decrypting the file.
        check(buf.get().toInt() == JweEncoder.version)
        // ByteBuffer reads the header length as a big-endian int, and exactly that many header
        // bytes follow.
        val header = ByteArray(buf.int).also { buf.get(it) }
        // Collects every JSON string literal in header order, escapes left as written; reading
        // relies on fixed positions: index 3 is the compression name and index 4 the salt.
        val strings = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(String(header, Charsets.UTF_8)).map { it.groupValues[1] }.toList()
        val salt = Base64.getDecoder().decode(strings[4])
        // The recipient's kid must be in the header; the two strings right after it are that
        // recipient's ephemeral point and wrapped key.
        val at = strings.indexOf(kid)
        val ephemeralPoint = Base64.getDecoder().decode(strings[at + 1])
        val wrapped = Base64.getDecoder().decode(strings[at + 2])
        // The agreement algorithm is picked from the private key's type.
        val shared = KeyAgreement.getInstance(JweEncoder.agreementFor(keys.private)).apply {
            init(keys.private)
            doPhase(EcKeys.decodePoint(ephemeralPoint), true)
        }.generateSecret()
        val prk = HmacSigner.hmac(ephemeralPoint + EcKeys.encodePoint(keys.public as ECPublicKey), shared)
        // The expand step takes hkdfInfo plus counter byte 1 and truncates the result to keyLength
        // bytes.
        val okm = HmacSigner.hmac(prk, JweEncoder.hkdfInfo + byteArrayOf(1)).copyOf(JweEncoder.keyLength)
        // The wrapped value is a nonce of nonceLength bytes followed by ciphertext and tag,
        // decrypted with no AAD.
        val cek = gcm(JweEncoder.wrapTransformation, okm, wrapped.copyOf(JweEncoder.nonceLength), null, wrapped.copyOfRange(JweEncoder.nonceLength, wrapped.size))
        // The digest computed over the header becomes the AAD prefix for each block, which binds
        // the blocks to this header.
        val digest = JweEncoder.EncryptedPayload(header, cek, salt, strings[3]).digest
        val out = ByteArrayOutputStream()
        var sequence = 0L
        while (buf.hasRemaining()) {
            val block = ByteArray(buf.int).also { buf.get(it) }
            // An 8-byte big-endian counter starting at 0 is appended to both the nonce and the
            // AAD, so blocks must be read in the order written; any reorder or gap fails the GCM
            // tag check.
            val seq = ByteBuffer.allocate(8).putLong(sequence++).array()
            val plain = gcm(RollingLogWriter.BLOCK_TRANSFORMATION, cek, salt + seq, digest + seq, block)
            // Each block is inflated separately, because compression applies per block.
            out.write(if (strings[3] == JweEncoder.deflateCompression) inflate(plain) else plain)
        }
        return out.toString(Charsets.UTF_8)
    }

    /**
     * The key algorithm is the part of the transformation before the first slash, so
     * "AES/GCM/NoPadding" gives "AES"; the tag length is in bits.
     */
    private fun gcm(transformation: String, key: ByteArray, nonce: ByteArray, aad: ByteArray?, data: ByteArray): ByteArray =
        Cipher.getInstance(transformation).run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, transformation.substringBefore('/')), GCMParameterSpec(JweEncoder.gcmTagLength, nonce))
            aad?.let { updateAAD(it) }
            doFinal(data)
        }

    /**
     * Passing true selects raw deflate with no zlib header or checksum.
     */
    private fun inflate(data: ByteArray): ByteArray = Inflater(true).run {
        setInput(data)
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(4096)
        while (!finished()) {
            val n = inflate(chunk)
            // Stops when the inflater needs input or a dictionary it will not get, which keeps
            // truncated data from looping forever.
            if (n == 0 && (needsInput() || needsDictionary())) break
            out.write(chunk, 0, n)
        }
        // Releases the inflater's native memory.
        end()
        out.toByteArray()
    }
}
