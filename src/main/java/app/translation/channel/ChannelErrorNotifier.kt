/*
 * Sends a captured Throwable to an (Int, String) callback with the fixed code 2001114. If the
 * throwable has no message, a decrypted fallback text is sent instead.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import co.rendania.translation.TmkTranslationException.ErrorCodes

internal class ChannelErrorNotifier(
    private val callback: (Int, String) -> Unit,
    private val error: Throwable,
) {
    fun notifyError() {
        callback(
            ErrorCodes.ENGINE_INITIALIZATION_FAILED,
            error.message ?: StringDecryptor.stringFog.decrypt(byteArrayOf(-3, 55, 103, -9, -47, -6, -13, -111, -5, 42, 127, -5, -47, -65, -74, -109, -11, 48, 101, -5, -97, -10, -67, -108, -26, 121, 109, -1, -42, -13, -74, -103), byteArrayOf(-110, 89, 11, -98, -65, -97, -45, -3)),
        )
    }
}
