/*
 * The online listen engine: one AudioSink session with a single (mono) audio channel. Its helpers
 * in this package do the work: EngineStarter, RoomJoinLambda (join), CreateDialogAction and
 * createDialogOneChannel (start), SpeechLangUpdater, RecognizeRoomJob, SpeakerListJob,
 * ResetIdleStateLambda and ChannelListenerAdapter.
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
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.Cancelable
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The online listen engine: it keeps one AudioSink session and runs each engine call (init, join,
 * start, stop, locale and scenario updates, speakers) as a coroutine on an IO scope, so every call
 * returns at once and its outcome arrives through callbacks. init must come first, because it sets
 * config and session, which the other calls read. Session state changes go to updateRuntimeState,
 * and speech results go through speechListener. Success and failure of locale and scenario updates
 * are wrapped in runOnMainThread together with the caller's Cancelable.
 */
internal class ChannelController : AbstractChannelEngine() {
    /**
     * Reading config before init has set it throws UninitializedPropertyAccessException, for
     * example in pushAudio.
     */
    lateinit var config: TmkTransChannelConfig
    var session: AudioSink? = null
    val telemetryConfig = TelemetryConfig()
    val traceSession = AudioTraceSession()

    /** Set once the room dialog has been joined. */
    val joined = AtomicBoolean(false)
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With SupervisorJob, one failed job does not cancel the others; after release cancels the
     * scope, new launches do not run their bodies.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The user's listener, as the base holds it. */
    val listener: TmkTranslationListener?
        get() = callback

    /** The handler the session reports speech messages to. */
    val speechListener: SpeechListener by lazy {
        // Built on first use; the lambda reads session when it runs, so TTS pulling starts on the
        // session current at that moment and is skipped once release has cleared it.
        SpeechResultListener(this, { config }) { session?.let { startTtsPull(it, config) } }
    }

    /** The joined dialog's spoken locale and first translation locale become the session's and config's. */
    fun reconcileLocale(response: TmkTranslationRoomDialogResponse) {
        // A missing or blank locale keeps the config's value. The config is updated first, so the
        // session and the trace session then get the same pair.
        response.speakers.firstOrNull()?.locale?.takeIf { it.isNotBlank() }?.let { config.sourceLang = it }
        response.translationList.firstOrNull()?.locale?.takeIf { it.isNotBlank() }?.let { config.targetLang = it }
        session?.setRecognizeLocale(config.sourceLang)
        session?.setTranslateLocale(config.targetLang)
        traceSession.setLanguages(config.sourceLang, config.targetLang)
    }

    fun dispatchPendingError(code: Int, message: String) {
        callback?.onError(code, message)
    }

    override fun getType(): EngineType = EngineType.ONLINE

    override fun init(context: Context, channelConfig: TmkTransChannelConfig, success: () -> Unit, fail: (code: Int, err: String?) -> Unit) {
        config = channelConfig
        val audioSink = AudioSink()
        session = audioSink
        audioSink.stateListener = { state, reason, code, message, recoverable -> updateRuntimeState(state, reason, code, message, recoverable) }
        attachTtsDelegate(audioSink, channelConfig)
        // success and fail go to EngineStarter unchanged; init itself returns before the engine
        // has started.
        scope.launch { EngineStarter(audioSink, context, channelConfig, this@ChannelController, success, fail).start() }
    }

    override fun joinRoom(dialogResponse: TmkTranslationRoomDialogResponse, callback: CompletionListener): Cancelable {
        // The caller gets the token at once, and RoomJoinLambda receives the same token, so a
        // cancel made while joining can reach the running job.
        val token = CancellationToken()
        scope.launch { RoomJoinLambda(this@ChannelController, dialogResponse, token, callback)() }
        return token
    }

    override fun start() {
        scope.launch { CreateDialogAction(this@ChannelController).run() }
    }

    override fun stop() {
        scope.launch {
            // The block stops TTS pulling before the session stops.
            ResetIdleStateLambda(this@ChannelController) {
                stopTtsPull()
                session?.stop()
            }(this)
        }
    }

    override fun release() {
        // The scope is cancelled first, so queued jobs do not run against a session being
        // released. Clearing session makes later pushAudio and stop calls do nothing.
        scope.cancel()
        stopTtsPull()
        session?.release()
        session = null
    }

    override fun pushAudio(data: ByteArray, channelCount: Int, extraChunk: ByteArray?) {
        // An audio trace opens only when the extra chunk parses to metadata that marks the start
        // of a speech segment; other chunks leave the trace as it is.
        TraceMetadataParser.parse(extraChunk)?.takeIf { it.isSpeechSegmentStart }?.let {
            traceSession.startAudio(it.role, it.traceId) { }
        }
        // Without a session, before init or after release, the audio is dropped, and config is not
        // read.
        session?.sendAudio(data, channelCount, config.sampleRate)
    }

    override fun updateRoomLocale(sourceLangs: List<String>, targetLangs: List<String>, cancelled: Cancelable, success: () -> Unit, fail: (code: Int, err: String?) -> Unit) {
        scope.launch {
            SpeechLangUpdater(
                this@ChannelController,
                sourceLangs,
                targetLangs,
                { runOnMainThread(cancelled) { success() } },
                { code, message -> runOnMainThread(cancelled) { fail(code, message) } },
            ).run()
        }
    }

    override fun updateScenario(scenario: TmkRoomScenario, cancelled: Cancelable, success: () -> Unit, fail: (code: Int, err: String?) -> Unit) {
        scope.launch {
            RecognizeRoomJob(
                this@ChannelController,
                scenario,
                { runOnMainThread(cancelled) { success() } },
                { code, message -> runOnMainThread(cancelled) { fail(code, message) } },
            ).execute()
        }
    }

    fun applySpeakers(speakers: List<TmkSpeaker>, cancelable: Cancelable, callback: ActionCallback) {
        scope.launch { SpeakerListJob(this@ChannelController, speakers, cancelable, callback).execute() }
    }
}
