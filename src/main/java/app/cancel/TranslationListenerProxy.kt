/*
 * Wraps a TmkTranslationListener so every callback reaches the delegate on the main thread, except
 * TTS audio, which can run on one daemon worker thread instead. Audio delivery takes a ticket
 * first, holding the current generation and, for non-ONLINE engines on the worker, one of a few
 * semaphore permits. When the task runs, it delivers only if the proxy is still active and the
 * generation is unchanged. It then returns the permit, so a slow delegate stalls the engine's
 * calling thread rather than letting audio pile up.
 */
package app.cancel

import app.crypto2.StringDecryptor
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.enums.TmkTTSAudioCallbackThread
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class TranslationListenerProxy(
    private val delegate: TmkTranslationListener,
    ttsAudioThread: TmkTTSAudioCallbackThread = TmkTTSAudioCallbackThread.MAIN,
) : TmkTranslationListener {
    /**
     * Cleared means audio is dropped both before it is queued and again when it is about to run.
     */
    internal val active = AtomicBoolean(true)
    /**
     * Audio delivers only if this still matches the value captured in its ticket.
     */
    internal val generation = AtomicLong(0L)
    /**
     * Null in MAIN mode, which also leaves backpressure null and sends audio through
     * MainThreadDispatcher.
     */
    internal val callbackExecutor: ExecutorService? = when (ttsAudioThread) {
        TmkTTSAudioCallbackThread.MAIN -> null
        TmkTTSAudioCallbackThread.DAEMON_WORKER ->
            Executors.newSingleThreadExecutor { runnable ->
                Thread(
                    runnable,
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(98, -67, -4, -110, 122, -77, 31, -117, 117, -79, -5, -45, 108, -90, 15, -51),
                        byteArrayOf(22, -48, -105, -65, 14, -57, 108, -90),
                    )
                ).apply { isDaemon = true }
            }
    }
    /**
     * Fair semaphore, so blocked producers get permits in arrival order; at most 4 tracked audio
     * tasks are queued or running at once.
     */
    private val backpressure = callbackExecutor?.let { Semaphore(MAX_QUEUED_TTS_AUDIO_CALLBACKS, true) }

    // Generation captured when an audio callback is scheduled, and whether it holds a backpressure permit.
    private data class TtsAudioCallbackTicket(
        val generation: Long,
        val usesBackpressure: Boolean,
    )

    override fun onRecognized(
        engine: AbstractChannelEngine?,
        result: Result?,
        isFinal: Boolean,
    ) {
        MainThreadDispatcher.runOnMain { delegate.onRecognized(engine, result, isFinal) }
    }

    override fun onTranslate(
        engine: AbstractChannelEngine?,
        result: Result?,
        isFinal: Boolean,
    ) {
        MainThreadDispatcher.runOnMain { delegate.onTranslate(engine, result, isFinal) }
    }

    override fun onAudioDataReceive(
        engine: AbstractChannelEngine?,
        result: Result?,
        audioData: ByteArray,
        audioOffsetMs: Int,
    ) {
        // A null ticket means the audio is dropped without scheduling anything and without holding
        // a permit.
        val ticket = run {
            if (!active.get()) return@run null

            // A null engine also counts as non-ONLINE here, so its audio is throttled; ONLINE
            // audio is queued without limit.
            val usesBackpressure = callbackExecutor != null && engine?.getType() != EngineType.ONLINE
            val gate = if (usesBackpressure) backpressure else null
            if (gate != null) {
                var acquiredBackpressure = false
                try {
                    // Polls in 50 ms slices instead of one blocking acquire, so a producer waiting
                    // on a full queue returns within about 50 ms once active is cleared.
                    while (active.get() && !acquiredBackpressure) {
                        acquiredBackpressure = gate.tryAcquire(50, TimeUnit.MILLISECONDS)
                    }
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag for the caller; no permit was taken, so none is
                    // released.
                    Thread.currentThread().interrupt()
                    return@run null
                }
                if (!acquiredBackpressure) return@run null
                // active may have been cleared while the permit was being granted; the permit is
                // handed back so it does not leak.
                if (!active.get()) {
                    gate.release()
                    return@run null
                }
            }
            TtsAudioCallbackTicket(generation.get(), usesBackpressure)
        } ?: return

        // The finally releases the permit even if the delegate throws or the delivery is skipped
        // as stale.
        val deliver = {
            try {
                if (active.get() && generation.get() == ticket.generation) {
                    delegate.onAudioDataReceive(engine, result, audioData, audioOffsetMs)
                }
            } finally {
                if (ticket.usesBackpressure) {
                    backpressure?.release()
                }
            }
        }

        val executor = callbackExecutor
        if (executor == null) {
            MainThreadDispatcher.runOnMain(deliver)
        } else {
            try {
                executor.execute { deliver() }
            } catch (e: RejectedExecutionException) {
                if (ticket.usesBackpressure) {
                    backpressure?.release()
                }
            }
        }
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        MainThreadDispatcher.runOnMain { delegate.onError(errorCode, errorMessage) }
    }

    override fun onEvent(eventName: String, payload: Any?) {
        MainThreadDispatcher.runOnMain { delegate.onEvent(eventName, payload) }
    }

    override fun onStateChanged(
        engine: AbstractChannelEngine?,
        snapshot: TmkTranslationChannelStateSnapshot,
    ) {
        MainThreadDispatcher.runOnMain { delegate.onStateChanged(engine, snapshot) }
    }

    private companion object {
        /**
         * With 4 permits, a fifth non-ONLINE audio callback blocks its caller until one of the
         * four earlier deliveries finishes.
         */
        const val MAX_QUEUED_TTS_AUDIO_CALLBACKS = 4
    }
}
