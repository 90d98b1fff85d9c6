/*
 * Asks the owning ChannelController to create a one-channel dialog, with a time limit, and turns
 * any failure into error reports back to that controller. A voice setting is built from the first
 * left-channel speaker in the owner's config, if there is one. A timeout is logged and dispatched
 * as a network error. Any other failure marks the channel FAILED and then dispatches a
 * channel-creation error.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import app.registry.TimeoutConfig
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

internal class CreateDialogAction(
    private val owner: ChannelController,
) {
    suspend fun run() {
        // If no speaker is on the LEFT channel this is null, so voiceSetting is also null and the
        // dialog is requested without a voice setting.
        val leftSpeaker = owner.config.speakers.firstOrNull { it.channel == SpeakerChannel.LEFT }
        val voiceSetting = leftSpeaker?.let { CreateDialogReq.VoiceSetting.Command(it.gender.value) }
        try {
            // withTimeout throws TimeoutCancellationException when the limit passes, and the catch
            // below tells that case apart from other failures.
            withTimeout(TimeoutConfig.timeoutMillis) {
                owner.createDialogOneChannel(voiceSetting)
            }
        } catch (e: Throwable) {
            // The caller's own cancellation is passed on, not reported as a failure.
            currentCoroutineContext().ensureActive()
            // A timeout cancels only the withTimeout block, not the calling coroutine, so
            // ensureActive above lets this branch run. Only the log entry and the pending error
            // are raised here; the runtime state is left unchanged.
            if (e is TimeoutCancellationException) {
                owner.session?.logError(StringDecryptor.stringFog.decrypt(byteArrayOf(0x11.toByte(), 0x19.toByte(), 0x6C.toByte(), 0x13.toByte(), 0x34.toByte(), 0x63.toByte(), 0x46.toByte(), 0x5D.toByte(), 0x1C.toByte(), 0x07.toByte(), 0x60.toByte(), 0x1C.toByte(), 0x25.toByte(), 0x26.toByte(), 0x0A.toByte(), 0x5B.toByte(), 0x01.toByte(), 0x1F.toByte(), 0x6C.toByte(), 0x1C.toByte(), 0x60.toByte(), 0x62.toByte(), 0x0F.toByte(), 0x53.toByte(), 0x1E.toByte(), 0x04.toByte(), 0x6E.toByte()), byteArrayOf(0x72.toByte(), 0x6B.toByte(), 0x09.toByte(), 0x72.toByte(), 0x40.toByte(), 0x06.toByte(), 0x66.toByte(), 0x32.toByte())))
                owner.dispatchPendingError(
                    ErrorCodes.NETWORK_UNAVAILABLE,
                    StringDecryptor.stringFog.decrypt(byteArrayOf(0xA5.toByte(), 0x8E.toByte(), 0xB4.toByte(), 0xD3.toByte(), 0x5F.toByte(), 0x6F.toByte(), 0x83.toByte(), 0xF2.toByte(), 0xA8.toByte(), 0x90.toByte(), 0xB8.toByte(), 0xDC.toByte(), 0x4E.toByte(), 0x2A.toByte(), 0xCF.toByte(), 0xF4.toByte(), 0xB5.toByte(), 0x88.toByte(), 0xB4.toByte(), 0xDC.toByte(), 0x0B.toByte(), 0x6E.toByte(), 0xCA.toByte(), 0xFC.toByte(), 0xAA.toByte(), 0x93.toByte(), 0xB6.toByte(), 0x92.toByte(), 0x5F.toByte(), 0x63.toByte(), 0xCE.toByte(), 0xF8.toByte(), 0xA9.toByte(), 0x89.toByte(), 0xA5.toByte()), byteArrayOf(0xC6.toByte(), 0xFC.toByte(), 0xD1.toByte(), 0xB2.toByte(), 0x2B.toByte(), 0x0A.toByte(), 0xA3.toByte(), 0x9D.toByte())),
                )
            } else {
                // Exceptions without a message fall back to a fixed text, so the same non-null
                // message reaches both calls below.
                val message = e.message
                    ?: StringDecryptor.stringFog.decrypt(byteArrayOf(0xBB.toByte(), 0xF5.toByte(), 0x39.toByte(), 0x89.toByte(), 0x11.toByte(), 0xFA.toByte(), 0xFC.toByte(), 0xAC.toByte(), 0xB6.toByte(), 0xEB.toByte(), 0x35.toByte(), 0x86.toByte(), 0x00.toByte(), 0xBF.toByte(), 0xB0.toByte(), 0xAA.toByte(), 0xAB.toByte(), 0xF3.toByte(), 0x39.toByte(), 0x86.toByte(), 0x45.toByte(), 0xFB.toByte(), 0xB5.toByte(), 0xA2.toByte(), 0xB4.toByte(), 0xE8.toByte(), 0x3B.toByte(), 0xC8.toByte(), 0x03.toByte(), 0xFE.toByte(), 0xB5.toByte(), 0xAF.toByte(), 0xBD.toByte(), 0xE3.toByte()), byteArrayOf(0xD8.toByte(), 0x87.toByte(), 0x5C.toByte(), 0xE8.toByte(), 0x65.toByte(), 0x9F.toByte(), 0xDC.toByte(), 0xC3.toByte()))
                // The state is set before the error is dispatched, so whatever handles the error
                // already sees FAILED.
                owner.updateRuntimeState(
                    TmkTranslationChannelState.FAILED,
                    TmkTranslationChannelStateReason.ENGINE_ERROR,
                    ErrorCodes.CHANNEL_CREATION_FAILED,
                    message,
                    true,
                )
                owner.dispatchPendingError(ErrorCodes.CHANNEL_CREATION_FAILED, message)
            }
        }
    }
}
