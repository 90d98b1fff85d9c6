/*
 * Builds voice settings from the engine's speakers and runs dialog creation under a time limit,
 * turning any failure into an engine error instead of throwing it; only the caller's own
 * cancellation is passed on. A timeout is logged on the session if there is one and dispatched as
 * pending error 2001107. Any other failure first sets the runtime state to FAILED with
 * ENGINE_ERROR, then dispatches pending error 2001104 with the same message.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import app.registry.TimeoutConfig
import co.rendania.sdk.lingcast.net.model.CreateDialogReq
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

internal suspend fun CoroutineScope.createDialog(engine: TranslationChannelEngine) {
    val config = engine.config
    // One voice setting per configured speaker; no settings at all when there are no speakers
    val voiceSettings = if (config.speakers.isEmpty()) {
        null
    } else {
        // Speakers map in order, so two speakers give two settings, each with its own channel
        // value and a command holding its gender value, true and 1f.
        config.speakers.map {
            CreateDialogReq.VoiceSetting(
                it.channel.value,
                CreateDialogReq.VoiceSetting.Command(it.gender.value, true, 1f)
            )
        }
    }

    runCatching {
        // The limit covers the whole CreateDialogCoroutine call, and when it runs out withTimeout
        // throws TimeoutCancellationException, which runCatching catches.
        withTimeout(TimeoutConfig.timeoutMillis) {
            CreateDialogCoroutine(engine, voiceSettings = voiceSettings).start()
        }
    }.onFailure { throwable ->
        // The caller's own cancellation is passed on, not reported as a failure.
        currentCoroutineContext().ensureActive()
        when (throwable) {
            is TimeoutCancellationException -> {
                // With a null session nothing is logged, but the pending error below is still
                // dispatched.
                engine.session?.logError(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(
                            -13, 103, -40, -14, 26, 115, 120, 54, -2, 121, -44, -3, 11, 54, 55, 55,
                            -11, 56, -55, -4, 67, 121, 54, 60, -80, 113, -44, -14, 2, 121, 63
                        ),
                        byteArrayOf(-112, 21, -67, -109, 110, 22, 88, 89)
                    )
                )
                // Unlike other failures, a timeout leaves the runtime state unchanged.
                engine.dispatchPendingError(
                    ErrorCodes.NETWORK_UNAVAILABLE,
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(
                            -99, 120, -28, 83, -69, -83, 127, -61, -112, 102, -24, 92, -86, -24, 48, -62,
                            -101, 39, -11, 93, -30, -89, 49, -55, -34, 110, -24, 83, -93, -89, 56, -116,
                            -118, 99, -20, 87, -96, -67, 43
                        ),
                        byteArrayOf(-2, 10, -127, 50, -49, -56, 95, -84)
                    )
                )
            }

            else -> {
                // The message from StringDecryptor is used only when the throwable has none, so
                // the state update and the dispatch never get a null message.
                val message = throwable.message
                    ?: StringDecryptor.stringFog.decrypt(
                        byteArrayOf(
                            119, 28, -1, 69, -95, -42, -106, -20, 122, 2, -13, 74, -80, -109, -39, -19,
                            113, 67, -18, 75, -8, -36, -40, -26, 52, 10, -13, 69, -71, -36, -47, -93,
                            114, 15, -13, 72, -80, -41
                        ),
                        byteArrayOf(20, 110, -102, 36, -43, -77, -74, -125)
                    )
                // The state change and the dispatch after it share code 2001104 and the same
                // message.
                engine.updateRuntimeState(
                    state = TmkTranslationChannelState.FAILED,
                    reason = TmkTranslationChannelStateReason.ENGINE_ERROR,
                    code = ErrorCodes.CHANNEL_CREATION_FAILED,
                    message = message,
                    recoverable = true
                )
                engine.dispatchPendingError(ErrorCodes.CHANNEL_CREATION_FAILED, message)
            }
        }
    }
}
