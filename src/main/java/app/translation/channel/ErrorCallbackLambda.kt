/*
 * Reports a throwable to an error callback that takes a code and a message, always with code
 * 2001114. When the throwable has no message, a decrypted default text is sent instead.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import co.rendania.translation.TmkTranslationException.ErrorCodes

internal fun invokeErrorCallback(
    onError: (Int, String) -> Unit,
    throwable: Throwable,
) {
    onError(
        ErrorCodes.ENGINE_INITIALIZATION_FAILED,
        throwable.message ?: StringDecryptor.stringFog.decrypt(
            byteArrayOf(
                55, -55, 9, -11, 77, 33, 11, 97, 54, -62, 72, -24, 76, 105, 68, 96, 61, -121,
                0, -14, 68, 45, 69, 107, 120, -50, 11, -11, 87, 100, 77, 111, 49, -53, 0, -8,
            ),
            byteArrayOf(88, -89, 101, -100, 35, 68, 43, 14),
        ),
    )
}
