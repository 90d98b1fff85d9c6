/*
 * Bridges the SDK's AuthCallback to a Result<Unit> lambda. Both outcomes are reported through the
 * same callback field.
 */
package app.crypto2

import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.listener.AuthCallback
import co.rendania.translation.TmkTranslationException.ErrorCodes

class TokenAuthCallback(
    @JvmField val callback: (Result<Unit>) -> Unit
) : AuthCallback {
    override fun onSuccess() {
        callback(Result.success(Unit))
    }

    /**
     * A failure is never passed through raw: normalizeError gets the original code and exception,
     * the fixed code 2001102 and its own message text, and its result is what the lambda receives.
     */
    override fun onError(errorCode: Int, error: Exception) {
        callback(
            Result.failure(
                TmkTranslationSDK.normalizeError(
                    errorCode,
                    ErrorCodes.AUTHENTICATION_FAILED,
                    StringDecryptor.stringFog.decrypt(byteArrayOf(-78, -33, 77, -47, -98, 53, -74, 87, -112, -53, 77, -48, -108, 53, -30, 88, -110, -61, 85, -36, -97), byteArrayOf(-13, -86, 57, -71, -5, 91, -62, 62)),
                    error
                )
            )
        )
    }
}
