/*
 * The online one-to-one engine: one AudioSink session carries both speakers (two audio channels,
 * one AudioTraceSession per route). Its helpers in this package do the work: onlineEngineInit,
 * RoomDialogStartCoroutine (join), createDialog (start), speechRequestCoroutine,
 * RoomScenarioSetter, ResultDispatchAction, resetState and ChannelListenerBridge.
 */
package app.translation.channel

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.cancel.CancellationToken
import app.diagnosis2.AudioSink
import app.speech.SpeechListener
import app.telemetry.AudioTraceSession
import app.telemetry.TelemetryConfig
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.Cancelable
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Every long-running call is launched on the engine's own IO scope and returns at once, reporting
 * through callbacks or the returned token.
 */
internal class TranslationChannelEngine : AbstractChannelEngine() {
    /**
     * Null before init and after release; every session?. call below is then a no-op.
     */
    var session: AudioSink? = null
    /**
     * Assigned in init; pushAudio or reconcileLocale before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: TmkTransChannelConfig
    val telemetryConfig = TelemetryConfig()
    /**
     * The first trace session serves route "1", the second route "2".
     */
    val traceSessions: Pair<AudioTraceSession, AudioTraceSession> = Pair(AudioTraceSession(), AudioTraceSession())

    /** Set once the room dialog has been joined. */
    val joined = AtomicBoolean(false)
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed coroutine from cancelling its siblings; once release cancels
     * the scope, later launches do not run their bodies.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The handler the session reports speech messages to. */
    val speechListener: SpeechListener by lazy {
        // Created on first use; the ready callback reads session when it fires, so after release
        // no pull is started.
        SpeechResultListener(this, { config }) { session?.let { startTtsPull(it, config) } }
    }

    /** Route is the role of a trace id (TraceMetadataParser): 1 for the first speaker, 2 for the second. */
    fun traceSessionForRoute(route: String): AudioTraceSession? = when (route) {
        "1" -> traceSessions.first
        "2" -> traceSessions.second
        else -> null
    }

    /** The joined dialog's speaker locales (first and second speaker) become the session's and config's. */
    fun reconcileLocale(response: TmkTranslationRoomDialogResponse) {
        // Each speaker is found by its channel value ("left" or "right"), falling back to list
        // position; e.g. speakers [right/"fr", left/"en"] give source "en" and target "fr", and a
        // single unmatched speaker fills only the first.
        val first = response.speakers.firstOrNull { it.channel == SpeakerChannel.LEFT.value } ?: response.speakers.getOrNull(0)
        val second = response.speakers.firstOrNull { it.channel == SpeakerChannel.RIGHT.value } ?: response.speakers.getOrNull(1)
        // A missing or blank locale leaves the config's existing language in place.
        first?.locale?.takeIf { it.isNotBlank() }?.let { config.sourceLang = it }
        second?.locale?.takeIf { it.isNotBlank() }?.let { config.targetLang = it }
        session?.setRecognizeLocale(config.sourceLang)
        session?.setTranslateLocale(config.targetLang)
        traceSessions.first.setLanguages(config.sourceLang, config.targetLang)
        // The second speaker's trace runs the other way, from target to source.
        traceSessions.second.setLanguages(config.targetLang, config.sourceLang)
    }

    fun dispatchPendingError(code: Int, message: String) {
        callback?.onError(code, message)
    }

    override fun getType(): EngineType = EngineType.ONLINE

    override fun init(context: Context, channelConfig: TmkTransChannelConfig, success: () -> Unit, fail: (code: Int, err: String?) -> Unit) {
        config = channelConfig
        val audioSink = AudioSink()
        session = audioSink
        // Session state changes are forwarded unchanged to updateRuntimeState.
        audioSink.stateListener = { state, reason, code, message, recoverable -> updateRuntimeState(state, reason, code, message, recoverable) }
        // The frame delegate is set synchronously, before the init coroutine is launched.
        attachTtsDelegate(audioSink, channelConfig)
        // init returns immediately; success or fail is reported by onlineEngineInit.
        scope.launch { onlineEngineInit(audioSink, context, channelConfig, success, fail) }
    }

    override fun joinRoom(dialogResponse: TmkTranslationRoomDialogResponse, callback: CompletionListener): Cancelable {
        val token = CancellationToken()
        // The coroutine gets the same token that is returned, so the caller's cancel reaches the
        // join.
        scope.launch { RoomDialogStartCoroutine(this@TranslationChannelEngine, dialogResponse, token, callback).start() }
        return token
    }

    override fun start() {
        scope.launch { createDialog(this@TranslationChannelEngine) }
    }

    override fun stop() {
        // resetState wraps the stop steps: TTS pull is ended before the session stops.
        resetState {
            stopTtsPull()
            session?.stop()
        }
    }

    override fun release() {
        // The scope is cancelled first so pending coroutines stop before the session is released
        // and cleared.
        scope.cancel()
        stopTtsPull()
        session?.release()
        session = null
    }

    override fun pushAudio(data: ByteArray, channelCount: Int, extraChunk: ByteArray?) {
        // Each chunk's trace metadata is checked before its audio is sent, so a segment start
        // opens a trace on the matching speaker's session.
        startTrace(extraChunk)
        session?.sendAudio(data, channelCount, config.sampleRate)
    }

    override fun pushAudio(data: ByteArray, speakerChannel: SpeakerChannel, extraChunk: ByteArray?) {
        startTrace(extraChunk)
        session?.sendAudio(data, speakerChannel, config.sampleRate)
    }

    /** A segment start in the trace metadata opens a trace on its speaker's session. */
    private fun startTrace(extraChunk: ByteArray?) {
        // No metadata, or metadata that does not start a speech segment, opens no trace.
        val meta = TraceMetadataParser.parse(extraChunk)?.takeIf { it.isSpeechSegmentStart } ?: return
        // A role other than "1" or "2" has no trace session, so nothing starts.
        traceSessionForRoute(meta.role)?.startAudio(meta.role, meta.traceId) { }
    }

    override fun updateRoomLocale(sourceLangs: List<String>, targetLangs: List<String>, cancelled: Cancelable, success: () -> Unit, fail: (code: Int, err: String?) -> Unit) {
        scope.launch {
            // targetLangs is passed ahead of sourceLangs, the reverse of this method's own
            // parameter order; both outcomes go through runOnMainThread together with cancelled.
            speechRequestCoroutine(
                this@TranslationChannelEngine,
                targetLangs,
                sourceLangs,
                { runOnMainThread(cancelled) { success() } },
                { code, message -> runOnMainThread(cancelled) { fail(code, message) } },
            )
        }
    }

    override fun updateScenario(scenario: TmkRoomScenario, cancelled: Cancelable, success: () -> Unit, fail: (code: Int, err: String?) -> Unit) {
        scope.launch {
            // The setter is built with the scenario and callbacks, then invoked inside the
            // coroutine.
            RoomScenarioSetter(
                this@TranslationChannelEngine,
                scenario,
                { runOnMainThread(cancelled) { success() } },
                { code, message -> runOnMainThread(cancelled) { fail(code, message) } },
            )()
        }
    }

    fun applySpeakers(speakers: List<TmkSpeaker>, cancelable: Cancelable, callback: ActionCallback) {
        // The speakers are applied through ResultDispatchAction on the engine scope, with
        // cancelable and callback passed on to it.
        scope.launch { ResultDispatchAction(this@TranslationChannelEngine, speakers, cancelable, callback)() }
    }
}
