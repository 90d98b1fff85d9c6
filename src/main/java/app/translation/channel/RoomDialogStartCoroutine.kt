/*
 * Runs the room-timeout step under a time limit and reports its outcome to a CompletionListener
 * through the engine's main handler. start awaits RoomTimeoutCoroutine inside withTimeout. A true
 * result marks the engine joined, reconciles its locale from the response and posts onSuccess,
 * and a false result posts onError. Any thrown error posts onError with a code chosen by the
 * error's type. Nothing is reported once the shared cancellation token is set.
 */
package app.translation.channel

import app.cancel.CancellationToken
import app.registry.TimeoutConfig
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import app.crypto2.StringDecryptor
import co.rendania.translation.TmkTranslationException.ErrorCodes
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class RoomDialogStartCoroutine(
    private val translator: TranslationChannelEngine,
    private val response: TmkTranslationRoomDialogResponse,
    private val cancelFlag: CancellationToken,
    private val callback: CompletionListener
) {
    suspend fun start() {
        // runCatching also captures the TimeoutCancellationException that withTimeout throws when
        // the limit passes, so a timeout reaches the error branch instead of propagating to the
        // caller.
        val result = runCatching {
            withTimeout(TimeoutConfig.timeoutMillis) {
                translator.checkRoomDialog(response)
            }
        }
        result.onSuccess { success ->
            if (!cancelFlag.cancelled.get()) {
                if (success) {
                    // The joined flag and locale are updated on the calling coroutine before the
                    // post, so both are already set when onSuccess runs.
                    translator.joined.set(true)
                    translator.reconcileLocale(response)
                    translator.mainHandler.post { notifySuccess(callback) }
                } else {
                    translator.mainHandler.post { notifyError(callback) }
                }
            }
        }
        result.exceptionOrNull()?.let { error ->
            if (!cancelFlag.cancelled.get()) {
                // A timeout yields 2001107; any other exception, like a false result, yields
                // 2001104.
                val code = if (error is TimeoutCancellationException) ErrorCodes.NETWORK_UNAVAILABLE else ErrorCodes.CHANNEL_CREATION_FAILED
                translator.mainHandler.post { notifyErrorWithCode(callback, code, error) }
            }
        }
    }

    private companion object {
        fun notifySuccess(callback: CompletionListener) {
            callback.onSuccess()
        }

        fun notifyError(callback: CompletionListener) {
            callback.onError(
                ErrorCodes.CHANNEL_CREATION_FAILED,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        -24, 80, 66, -78, 103, -67, -45, 33, -14, 94, 89, -71,
                        35, -19, -50, 42, -25, 18, 95, -77, 106, -94, -49, 33,
                        -94, 77, 68, -77, 42, -19, -57, 37, -21, 83, 78, -72
                    ),
                    byteArrayOf(-126, 63, 43, -36, 71, -51, -95, 68)
                )
            )
        }

        fun notifyErrorWithCode(callback: CompletionListener, code: Int, error: Throwable) {
            callback.onError(
                code,
                error.message ?: StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        -4, -23, 26, 70, 10, 69, 16, -23, -26, -25, 1, 77,
                        78, 21, 13, -30, -13, -85, 7, 71, 7, 90, 12, -23,
                        -74, -12, 28, 71, 71, 21, 4, -19, -1, -22, 22, 76
                    ),
                    byteArrayOf(-106, -122, 115, 40, 42, 53, 98, -116)
                )
            )
        }
    }
}
