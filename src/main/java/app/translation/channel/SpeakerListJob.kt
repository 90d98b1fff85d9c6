/*
 * Sends the speaker list for the owner's room to the backend, then reports the outcome to an
 * ActionCallback on the main thread. The report is built in a companion function, so other code
 * can turn any SpeechResponse into the same callback form.
 */
package app.translation.channel

import app.constants.RoomConfigUpdater
import app.crypto2.StringDecryptor
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.sdk.lingcast.net.model.SpeechResponse
import co.rendania.translation.Cancelable
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.model.Result

internal class SpeakerListJob(
    private val owner: ChannelController,
    private val speakers: List<TmkSpeaker>,
    private val cancelable: Cancelable,
    private val callback: ActionCallback
) {
    suspend fun execute() {
        // When owner.session is null, no request is made and response is null, so the error
        // path is taken.
        val response = owner.session?.let {
            RoomConfigUpdater.updateRoomTts(it.roomId, speakers)
        }
        // The cancelable is passed along with the work, so that the callback is tied to this job's
        // cancelable.
        AbstractChannelEngine.runOnMainThread(cancelable) {
            reportResult(response, callback)
        }
    }

    companion object {
        fun reportResult(response: SpeechResponse?, callback: ActionCallback) {
            if (response?.isSuccess == true) {
                // Success carries no data, only a Result marked as last.
                callback.onSuccess(Result.Builder().setIsLast(true).build())
            } else {
                // Without a response, report a fixed error code and message
                val code = response?.code ?: ErrorCodes.INVALID_STATE
                val msg = response?.message ?: StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        10, -65, -30, 70, -21, -78, -118, -26, 102, -65, -1, 1, -58, -68,
                        -115, -78, 47, -72, -27, 85, -63, -78, -107, -5, 60, -77, -24
                    ),
                    byteArrayOf(70, -42, -116, 33, -88, -45, -7, -110)
                )
                // The backend code and message are wrapped with 2003004. onError then receives the
                // exception's own errorCode, not the raw code read above.
                val exception = TmkTranslationException.wrapBackend(
                    code,
                    msg,
                    ErrorCodes.RTC_OPERATION_FAILED
                )
                callback.onError(exception.errorCode, exception)
            }
        }
    }
}
