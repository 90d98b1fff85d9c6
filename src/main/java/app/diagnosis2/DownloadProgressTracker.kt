/*
 * Receives the result of a channel subscription and settles the owning AudioSink's completion, but
 * only while the callback still belongs to the live session. A result is current when the sink is
 * neither stopped nor cancelled, AudioSink.generationCounter still equals the captured generation,
 * and AudioSink.activeToken equals channelToken. A current success completes the completion
 * normally. A current failure reports the error and completes it exceptionally, and a stale result
 * is only logged.
 */
package app.diagnosis2

import app.net.ChannelToken
import app.net.ResultCallback2
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.model.TmkTranslationChannelStateReason
import app.crypto2.StringDecryptor
import kotlin.Unit
import kotlin.jvm.internal.Ref

/**
 * generation.element is compared with AudioSink.generationCounter on each callback. If the counter
 * has moved on since the request, the result is treated as stale.
 */
class DownloadProgressTracker(
    @JvmField val engine: AudioSink,
    @JvmField val generation: Ref.IntRef,
    @JvmField val channelToken: ChannelToken,
    @JvmField val channelId: String
) : ResultCallback2 {
        override fun onSuccess() {
            // Only the current, still running client with the active channel completes the subscription
            if (!engine.stopped && !engine.cancelled && AudioSink.generationCounter.get() == generation.element) {
                if (AudioSink.activeToken == channelToken) {
                    val stringFog = StringDecryptor.stringFog
                    SdkDiagnosisManager.d(
                        stringFog.decrypt(
                            byteArrayOf(48, 65, 34, -91, -41, 124, 74, -77),
                            byteArrayOf(124, 40, 76, -62, -108, 29, 57, -57)
                        ),
                        stringFog.decrypt(byteArrayOf(), byteArrayOf())
                    )
                    engine.logEvent(AudioSink.SessionEvent.writeCrashStateToFile, "channel=$channelId")
                    // The guard keeps the first result if another path already completed it. For
                    // example, a second success for the same token leaves the completion
                    // unchanged.
                    if (!engine.completion.isCompleted) {
                        engine.completion.complete(Unit)
                    }
                    return
                }
            }
            // Reached when any staleness check fails, for example after the generation counter
            // advanced from 3 to 4 because a newer session started. The completion is not touched
            // on this path.
            val stringFog = StringDecryptor.stringFog
            val tag = stringFog.decrypt(
                byteArrayOf(22, 46, -117, 100, -92, -91, -123, -21),
                byteArrayOf(90, 71, -27, 3, -25, -60, -10, -97)
            )
            SdkDiagnosisManager.w(
                tag,
                stringFog.decrypt(
                    byteArrayOf(
                        114, 31, -101, -110, -52, -52, 126, -74, 79, 53, -43, -114, -53, -53, 45, -121,
                        105, 17, -105, -104, -98, -38, 43, -121, 120, 29, -122, -114, -98, -49, 44, -117,
                        118, 88, -122, -119, -33, -59, 59, -60, 120, 20, -100, -104, -48, -35
                    ),
                    byteArrayOf(27, 120, -11, -3, -66, -87, 94, -28)
                )
            )
        }

        override fun onError(message: String) {
            val stringFog = StringDecryptor.stringFog
            if (!engine.stopped && !engine.cancelled && AudioSink.generationCounter.get() == generation.element) {
                if (AudioSink.activeToken == channelToken) {
                    val tag = stringFog.decrypt(byteArrayOf(), byteArrayOf(111, -24, -65, 47, 28, -4, -40, 79))
                    SdkDiagnosisManager.d(tag, stringFog.decrypt(byteArrayOf(), byteArrayOf(12, 127, -121, -92, -87, -103, -39, -102)))
                    // A current failure is reported to the sink with the message-channel reason
                    // and an RTC error code before the completion fails. The same message text is
                    // used in both places.
                    engine.reportFailure(
                        TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE,
                        TmkTranslationException.ErrorCodes.RTC_OPERATION_FAILED,
                        "rtm subscribe failure $message"
                    )
                    if (!engine.completion.isCompleted) {
                        engine.completion.completeExceptionally(Exception("rtm subscribe failure $message"))
                    }
                    return
                }
            }
            SdkDiagnosisManager.w(
                stringFog.decrypt(byteArrayOf(), byteArrayOf(-111, -127, 77, -34, 47, 96, -127, 36)),
                "ignore RTM subscribe failure from stale client message=$message"
            )
        }
    }
