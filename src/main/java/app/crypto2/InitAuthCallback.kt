/*
 * Adapts the SDK's AuthCallback listener to one Kotlin lambda taking Result<Unit>. Success becomes
 * Result.success(Unit), and any error becomes Result.failure wrapping the exception that
 * TmkTranslationSDK.normalizeError returns.
 */
package app.crypto2

import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.listener.AuthCallback
import co.rendania.translation.TmkTranslationException.ErrorCodes

class InitAuthCallback(
    @JvmField val callback: (Result<Unit>) -> Unit
) : AuthCallback {
    override fun onSuccess() {
        callback(Result.success(Unit))
    }

    /**
     * The SDK's raw errorCode and exception both go to normalizeError, along with the fixed code
     * 2001102 and a message text from StringDecryptor.stringFog. Each call to this method invokes
     * the callback exactly once.
     */
    override fun onError(errorCode: Int, error: Exception) {
        callback(
                Result.failure(
                        TmkTranslationSDK.normalizeError(
                                errorCode,
                                ErrorCodes.AUTHENTICATION_FAILED,
                                StringDecryptor.stringFog.decrypt(byteArrayOf(-64, 105, 100, 60, 37, 112, 69, 94, -61, 102, 97, 53, 34, 109, 69, 94, -18, 122, 118, 56, 108, 120, 65, 23, -29, 106, 102), byteArrayOf(-113, 15, 2, 80, 76, 30, 32, 126)),
                                error
                        )
                )
        )
    }
}
