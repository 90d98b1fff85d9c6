/*
 * Sends the given TTS speakers to the server for the session's room. It then reports the outcome
 * to the ActionCallback on the main thread, passing the cancelable to runOnMainThread. Success
 * yields a final Result with no payload, and failure yields a backend TmkTranslationException.
 */
package app.translation.channel

import app.constants.RoomConfigUpdater
import app.crypto2.StringDecryptor
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.Cancelable
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.model.Result

internal class ResultDispatchAction(
    private val engine: TranslationChannelEngine,
    private val speakers: List<TmkSpeaker>,
    private val cancelable: Cancelable,
    private val callback: ActionCallback
) {

    suspend operator fun invoke() {
        // A null session skips the request and leaves response null, so the error branch runs.
        val response = engine.session?.let { session ->
            RoomConfigUpdater.updateRoomTts(session.roomId, speakers)
        }
        AbstractChannelEngine.runOnMainThread(cancelable) {
            if (response?.isSuccess == true) {
                // setIsLast(true) marks this as the single, final result of the action.
                callback.onSuccess(Result.Builder().setIsLast(true).build())
                return@runOnMainThread
            }
            val errorCode = response?.code ?: ErrorCodes.INVALID_STATE
            val message = response?.message ?: StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    -112, -83, -84, 28, -105, 82, -60, -65, -4, -83, -79, 91, -70, 92,
                    -61, -21, -75, -86, -85, 15, -67, 82, -37, -94, -90, -95, -90
                ),
                byteArrayOf(-36, -60, -62, 123, -44, 51, -73, -53)
            )
            // onError receives the errorCode read back from the built exception, not the local
            // errorCode directly.
            val exception = TmkTranslationException.wrapBackend(
                errorCode,
                message,
                ErrorCodes.RTC_OPERATION_FAILED
            )
            callback.onError(exception.errorCode, exception)
        }
    }
}
