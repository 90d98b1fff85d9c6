/*
 * Handles the result of an RTM login for one AudioSink session. Both callbacks first check that
 * the session is still current: it is not released or stopped, its captured generation equals
 * AudioSink.generationCounter, and its channelToken is the same object as AudioSink.activeToken.
 * On success it records the channel join and subscribes to channelId, and a
 * DownloadProgressTracker handles the subscribe result. On failure it sorts the error into a
 * reason and code, reports it and fails the session's loginDeferred.
 */
package app.diagnosis2

import app.crypto2.StringDecryptor
import app.diagnosis.RtmClientWrapper
import app.diagnosis.RtmResultAdapter
import app.net.ChannelToken
import app.net.ResultCallback2
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.model.TmkTranslationChannelStateReason
import io.agora.rtm.SubscribeOptions
import kotlin.jvm.internal.Ref

/**
 * generation is a shared Ref.IntRef holding the generation this callback was created for;
 * comparing it with the global counter at call time detects a newer session started since.
 */
class RtmLoginCallback(
    private val session: AudioSink,
    private val generation: Ref.IntRef,
    private val channelToken: ChannelToken,
    private val channelId: String
) : ResultCallback2 {
    override fun onSuccess() {
        val stringFog = StringDecryptor.stringFog
        // Callbacks from a finished or superseded session are only logged
        if (session.released || session.stopped || AudioSink.generationCounter.get() != generation.element || AudioSink.activeToken !== channelToken) {
            SdkDiagnosisManager.w(
                stringFog.decrypt(
                    byteArrayOf(-105, 24, 114, 124, 1, 61, -77, 71),
                    byteArrayOf(-37, 113, 28, 27, 66, 92, -64, 51)
                ),
                stringFog.decrypt(
                    byteArrayOf(
                        78, 97, 7, 86, -85, -16, -83, -105,
                        115, 75, 73, 85, -74, -14, -28, -85,
                        7, 117, 28, 90, -70, -16, -2, -74,
                        7, 96, 27, 86, -76, -75, -2, -79,
                        70, 106, 12, 25, -70, -7, -28, -96,
                        73, 114
                    ),
                    byteArrayOf(39, 6, 105, 57, -39, -107, -115, -59)
                )
            )
            return
        }

        SdkDiagnosisManager.d(
            stringFog.decrypt(
                byteArrayOf(99, -55, -38, 110, 7, 44, -113, -123),
                byteArrayOf(47, -96, -76, 9, 68, 77, -4, -15)
            ),
            stringFog.decrypt(byteArrayOf(), byteArrayOf())
        )
        // The join is recorded before subscribing, so it is logged even if the subscribe later
        // fails.
        session.logEvent(AudioSink.SessionEvent.CHANNEL_JOIN, "channel=$channelId")

        // The tracker receives the same session, generation, token and channel as this callback
        // and handles the outcome of the subscribe.
        val callback = DownloadProgressTracker(session, generation, channelToken, channelId)
        // The cast assumes the login token is an RtmClientWrapper; any other ChannelToken type
        // throws ClassCastException here.
        val client = (channelToken as RtmClientWrapper).rtmClient
        // A missing client is reported through the tracker's onError, as a subscribe failure would
        // be, and no subscribe is attempted.
        if (client == null) {
            callback.onError(stringFog.decrypt(byteArrayOf(), byteArrayOf(6, -10, 47, 7, -91, 49, 46, -110)))
            return
        }
        val options = SubscribeOptions()
        // setWithMessage(true) asks the subscription to deliver the channel's messages as well.
        options.setWithMessage(true)
        // RtmResultAdapter adapts the tracker to the result callback type the RTM client expects.
        client.subscribe(channelId, options, RtmResultAdapter(callback))
    }

    override fun onError(error: String) {
        val stringFog = StringDecryptor.stringFog
        // Callbacks from a finished or superseded session are only logged
        if (session.released || session.stopped || AudioSink.generationCounter.get() != generation.element || AudioSink.activeToken !== channelToken) {
            SdkDiagnosisManager.w(
                stringFog.decrypt(byteArrayOf(), byteArrayOf(9, 109, -113, 49, 10, -98, 63, -92)),
                stringFog.decrypt(
                    byteArrayOf(
                        -19, 116, 107, 59, -88, -88, 57, -123,
                        -48, 94, 37, 56, -75, -86, 112, -71,
                        -92, 117, 100, 61, -74, -72, 107, -78,
                        -92, 117, 119, 59, -73, -19, 106, -93,
                        -27, 127, 96, 116, -71, -95, 112, -78,
                        -22, 103
                    ),
                    byteArrayOf(-124, 19, 5, 84, -38, -51, 25, -41)
                )
            )
            return
        }

        SdkDiagnosisManager.d(
            stringFog.decrypt(byteArrayOf(), byteArrayOf(-126, -83, -65, 85, -79, -49, 13, -23)),
            stringFog.decrypt(byteArrayOf(), byteArrayOf(-125, -48, 67, -64, 58, 63, -98, -20))
        )
        // The error text is prefixed, so the classification below and the reported failure share
        // one message, and an empty error still gives a non-empty message.
        val message = "rtm login failure $error"
        // Either of two substrings, matched ignoring case, marks the failure as an expired
        // session; anything else counts as a message channel failure.
        val reason = if (message.contains(stringFog.decrypt(byteArrayOf(), byteArrayOf(2, 24, 59, 51, -54, -109, 3, -61)), true)) {
            TmkTranslationChannelStateReason.SESSION_EXPIRED
        } else if (message.contains(stringFog.decrypt(byteArrayOf(), byteArrayOf(-56, -103, -63, 32, -46, -18, -27, 1)), true)) {
            TmkTranslationChannelStateReason.SESSION_EXPIRED
        } else {
            TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE
        }
        // Only SESSION_EXPIRED gets its own error code; every other reason maps to
        // RTC_OPERATION_FAILED.
        val code = when (reason) {
            TmkTranslationChannelStateReason.SESSION_EXPIRED -> TmkTranslationException.ErrorCodes.SESSION_EXPIRED
            else -> TmkTranslationException.ErrorCodes.RTC_OPERATION_FAILED
        }

        // The failure is reported even when loginDeferred was already settled elsewhere.
        session.reportFailure(reason, code, message)
        // This check leaves a deferred that has already completed, normally or exceptionally,
        // untouched.
        if (!session.loginDeferred.isCompleted) {
            session.loginDeferred.completeExceptionally(Exception(message))
        }
    }
}
