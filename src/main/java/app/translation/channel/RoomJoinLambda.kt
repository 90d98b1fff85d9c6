/*
 * Runs one backend submission of a room dialog response under a timeout and turns the outcome into
 * a single CompletionListener call. A positive result first marks the controller joined and
 * reconciles its locale, then posts success. All callbacks are posted to the controller's main
 * handler, never run inline. The join guard is checked only after the sender finishes, so a
 * cancelled join gets no callback and no controller change.
 */
package app.translation.channel

import app.cancel.CancellationToken
import app.crypto2.StringDecryptor
import app.registry.TimeoutConfig
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Submit a room dialog response with a timeout and notify the caller on the main handler.
 *
 * Code Flow:
 * 1. Wrap `DialogResponseSender` in a timeout block.
 * 2. On a positive result, mark the controller joined, reconcile locale state, and post `onSuccess`.
 * 3. Post `onError` with the timeout code or the exception message when submission fails.
 * Nothing is posted once the join guard has been cancelled.
 */
internal class RoomJoinLambda(
    private val controller: ChannelController,
    private val response: TmkTranslationRoomDialogResponse,
    private val joinGuard: CancellationToken,
    private val callback: CompletionListener,
) {
    /**
     * Submit the room dialog response and finish the active join session.
     *
     * General Flow:
     * 1. Run the backend response sender with the configured timeout.
     * 2. On success, mark the controller joined and reconcile locale state.
     * 3. Dispatch success/failure callbacks on the main handler.
     */
    suspend operator fun invoke() {
        // Turns the sender's exceptions and the timeout into a Result, so those failures are
        // reported to the callback instead of thrown from invoke.
        val result = runCatching {
            // withTimeout cancels the sender block after TimeoutConfig.timeoutMillis and fails
            // with TimeoutCancellationException.
            withTimeout(TimeoutConfig.timeoutMillis) {
                DialogResponseSender(controller, response).send()
            }
        }
        // The guard does not undo whatever the sender already did; it only suppresses the
        // controller updates and the callback.
        result.onSuccess { ok ->
                if (joinGuard.cancelled.get()) return@onSuccess
                if (ok) {
                    // Both controller updates happen before the post, so they are already applied
                    // when onSuccess runs.
                    controller.joined.set(true)
                    controller.reconcileLocale(response)
                    controller.mainHandler.post { notifySuccess(callback) }
                } else {
                    // A false result is reported with code 2001104 and a fixed message, the same
                    // code used for a thrown non-timeout error.
                    controller.mainHandler.post { notifyFailure(callback) }
                }
        }
        result.onFailure { e ->
            if (joinGuard.cancelled.get()) return@onFailure
            // A timeout maps to 2001107; every other exception maps to 2001104.
            val code = if (e is TimeoutCancellationException) {
                ErrorCodes.NETWORK_UNAVAILABLE
            } else {
                ErrorCodes.CHANNEL_CREATION_FAILED
            }
            // The exception's message is passed through, with a fixed fallback text when it is
            // null.
            controller.mainHandler.post { notifyError(callback, code, e) }
        }
    }

    /**
     * These helpers hold no state, so the posted lambdas capture only the callback and, for
     * errors, the code and exception.
     */
    private companion object {
        private fun notifySuccess(callback: CompletionListener) {
            callback.onSuccess()
        }

        private fun notifyFailure(callback: CompletionListener) {
            callback.onError(
                ErrorCodes.CHANNEL_CREATION_FAILED,
                StringDecryptor.stringFog.decrypt(byteArrayOf(0x73, 0x8c.toByte(), 0x57, 0x1f, 0x23, 0xb2.toByte(), 0x44, 0xd6.toByte(), 0x69, 0x82.toByte(), 0x4c, 0x14, 0x67, 0xe2.toByte(), 0x5a, 0xda.toByte(), 0x6a, 0x97.toByte(), 0x5b, 0x1f, 0x23, 0xb0.toByte(), 0x59, 0xdc.toByte(), 0x74, 0xc3.toByte(), 0x58, 0x10, 0x6a, 0xae.toByte(), 0x53, 0xd7.toByte()), byteArrayOf(0x19, 0xe3.toByte(), 0x3e, 0x71, 0x03, 0xc2.toByte(), 0x36, 0xb3.toByte()))
            )
        }

        private fun notifyError(callback: CompletionListener, code: Int, e: Throwable) {
            callback.onError(
                code,
                e.message ?: StringDecryptor.stringFog.decrypt(byteArrayOf(0x33, 0xae.toByte(), 0x9f.toByte(), 0x21, 0xef.toByte(), 0x75, 0x66, 0xf5.toByte(), 0x29, 0xa0.toByte(), 0x84.toByte(), 0x2a, 0xab.toByte(), 0x25, 0x78, 0xf9.toByte(), 0x2a, 0xb5.toByte(), 0x93.toByte(), 0x21, 0xef.toByte(), 0x77, 0x7b, 0xff.toByte(), 0x34, 0xe1.toByte(), 0x90.toByte(), 0x2e, 0xa6.toByte(), 0x69, 0x71, 0xf4.toByte()), byteArrayOf(0x59, 0xc1.toByte(), 0xf6.toByte(), 0x4f, 0xcf.toByte(), 0x05, 0x14, 0x90.toByte()))
            )
        }
    }
}
