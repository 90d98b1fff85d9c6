/*
 * The SpeechListener an online engine hands to its AudioSink session: it turns the session's
 * speech messages into results for the engine's resultArena (recognised text through pushRecognition, each
 * translation through pushTranslation; partial until the final message), session errors into the listener's
 * onError, and the session's start (RTM login done) into onReady. Messages arrive on the main
 * thread.
 */
package app.translation.channel

import app.net.LocalAudioStats
import app.net.RemoteAudioStats
import app.net.RtcConnectionStats
import app.speech.SpeechListener
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.lingcast.net.model.SpeechError
import co.rendania.sdk.lingcast.net.model.SpeechMessage
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.model.Result

/**
 * Reads the engine's config through the config function on every delivery, so a config that was
 * changed after construction, such as locales updated by reconcileLocale, is what each result
 * carries; onReady runs when the session reports success.
 */
internal class SpeechResultListener(
    private val engine: AbstractChannelEngine,
    private val config: () -> TmkTransChannelConfig,
    private val onReady: () -> Unit,
) : SpeechListener {
    private fun deliver(message: SpeechMessage, isFinal: Boolean) {
        // With no resultArena on the engine, the message is dropped without trace.
        val arena = engine.resultArena ?: return
        val cfg = config()
        // A blank recognised text is skipped, but its translations below are still delivered.
        if (message.text.isNotBlank()) {
            arena.pushRecognition(
                engine, cfg,
                Result.Builder().setSessionId(message.bubble_id).setIsLast(isFinal).setData(message.text)
                    .setSrcCode(message.locale).build(),
            )
        }
        // Each translation becomes its own result whose destination is the map key, and every
        // result of one message shares bubble_id as session id; e.g. text "hi" in "en" with
        // translations fr="salut", de="" gives one recognition and one fr translation, and the
        // blank de entry is skipped.
        message.translations.forEach { (locale, translation) ->
            if (translation.text.isBlank()) return@forEach
            arena.pushTranslation(
                engine, cfg,
                Result.Builder().setSessionId(message.bubble_id).setIsLast(isFinal).setData(translation.text)
                    .setSrcCode(message.locale).setDstCode(locale).build(),
            )
        }
    }

    override fun onSessionEnd() {
        SdkDiagnosisManager.d(TAG, "session end")
    }

    /**
     * Plain messages and partials are both delivered as not final; only onFinal and batch entries
     * with is_end set mark a result as last.
     */
    override fun onMessage(message: SpeechMessage) = deliver(message, false)

    override fun onPartial(message: SpeechMessage) = deliver(message, false)

    override fun onFinal(message: SpeechMessage) = deliver(message, true)

    override fun onBubbleEnd(bubbleId: String, traceId: String) {
        SdkDiagnosisManager.d(TAG, "bubble end bubble=$bubbleId trace=$traceId")
    }

    override fun onError(error: SpeechError) {
        // The error's code and message go to the engine callback; with no callback set, nothing is
        // reported.
        engine.callback?.onError(error.code, error.message)
    }

    /**
     * The engine's onReady starts TTS pulling on the current session.
     */
    override fun onSuccess() = onReady()

    override fun onProgress(current: Int, total: Int, stage: Int) {
        SdkDiagnosisManager.d(TAG, "progress $current/$total stage=$stage")
    }

    override fun onRtcStats(stats: RtcConnectionStats) {
        SdkDiagnosisManager.d(TAG, "rtc stats $stats")
    }

    override fun onRemoteAudioStats(stats: RemoteAudioStats) {
        SdkDiagnosisManager.d(TAG, "remote audio stats $stats")
    }

    override fun onLocalAudioStats(stats: LocalAudioStats) {
        SdkDiagnosisManager.d(TAG, "local audio stats $stats")
    }

    override fun onState(count: Int, rate: Int, connected: Boolean) {
        SdkDiagnosisManager.d(TAG, "state count=$count rate=$rate connected=$connected")
    }

    override fun onBatch(messages: MutableList<Any?>, packetCount: Int) {
        // Entries that are not SpeechMessage are ignored, and each message's own is_end flag
        // decides whether its results are final.
        messages.filterIsInstance<SpeechMessage>().forEach { deliver(it, it.is_end) }
    }

    private companion object {
        const val TAG = "SpeechResultListener"
    }
}
