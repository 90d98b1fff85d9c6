/*
 * EC public keys of the diagnosis recipients on the curve the encoder uses: a key as an
 * uncompressed point (0x04 || X || Y) and back, a host key given as text (Base64 or PEM of an
 * X.509 key, or Base64 of an uncompressed point), and the host key's fingerprint that serves as
 * its kid.
 */
package app.crypto

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object EcKeys {
    /** A 65-byte uncompressed point, as the built-in recipient key is, is a point of P-256. */
    const val curveName = "secp256r1"
    private const val coordinateLength = 32

    private val parameters: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").run {
            init(ECGenParameterSpec(curveName))
            getParameterSpec(ECParameterSpec::class.java)
        }
    }

    fun decodePoint(point: ByteArray): ECPublicKey {
        require(point.size == 1 + 2 * coordinateLength && point[0] == 4.toByte()) {
            "not an uncompressed $curveName point (${point.size} bytes)"
        }
        val x = BigInteger(1, point.copyOfRange(1, 1 + coordinateLength))
        val y = BigInteger(1, point.copyOfRange(1 + coordinateLength, point.size))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), parameters)) as ECPublicKey
    }

    fun encodePoint(key: ECPublicKey): ByteArray {
        val out = ByteArray(1 + 2 * coordinateLength)
        out[0] = 4
        unsigned(key.w.affineX).copyInto(out, 1)
        unsigned(key.w.affineY).copyInto(out, 1 + coordinateLength)
        return out
    }

    fun parsePublicKey(text: String): ECPublicKey {
        val body = text.lines().filterNot { it.trim().startsWith("-----") }.joinToString("").filterNot { it.isWhitespace() }
        val bytes = Base64.getDecoder().decode(body)
        if (bytes.size == 1 + 2 * coordinateLength && bytes[0] == 4.toByte()) return decodePoint(bytes)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes)) as ECPublicKey
        // Only keys on the encoder's curve can take part in its key agreement.
        require(key.params.curve == parameters.curve) { "public key is not on $curveName" }
        return key
    }

    /** Hex of the SHA-256 digest of the encoded point. */
    fun hostFingerprint(point: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(point).joinToString("") { "%02x".format(it) }

    private fun unsigned(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        return when {
            raw.size == coordinateLength -> raw
            raw.size > coordinateLength -> raw.copyOfRange(raw.size - coordinateLength, raw.size)
            else -> ByteArray(coordinateLength - raw.size) + raw
        }
    }
}
