/*
 * The online LingCast engine session: RTC audio in and out, the RTM message channel (login,
 * subscribe, incoming results), the room dialog it runs in, and its state reports. Not
 * app.net.AudioSink, an unrelated audio-push interface.
 */
package app.diagnosis2

import android.content.Context
import app.diagnosis.RtcEngineManager
import app.net.ChannelToken
import app.net.RtcEngineParams
import app.room2.ApiRequestRunner
import app.session2.SessionController
import app.speech.SpeechListener
import co.rendania.sdk.common.enums.TransModeType
import co.rendania.sdk.common.models.BusinessParams
import co.rendania.sdk.common.models.LingCastParams
import co.rendania.sdk.lingcast.net.model.SpeechResponse
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.atomic.AtomicInteger

class AudioSink {
    /** Milestones of the session written to the diagnosis log by logEvent. */
    enum class SessionEvent {
        CHANNEL_JOIN,
        LOGIN_SUCCESS,
        writeCrashStateToFile,
    }

    /** Scope of the session's background work. */
    val scope: Lazy<CoroutineScope> = lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    /** Runner of the session's service requests (room dialog creation). */
    val requestRunner: Lazy<ApiRequestRunner> = lazy { ApiRequestRunner() }

    @Volatile
    var released: Boolean = false

    @Volatile
    var stopped: Boolean = false

    @Volatile
    var cancelled: Boolean = false

    /** Completed when the RTM login finishes. */
    val loginDeferred = CompletableDeferred<Unit>()

    /** Completed when the RTM channel subscription finishes. */
    val completion = CompletableDeferred<Unit>()

    var sessionController: SessionController? = null

    var speechListener: SpeechListener? = null

    var roomId: String = ""

    var firstLocale: String = ""

    var secondLocale: String = ""

    fun initEngine(
        context: Context,
        rtcEngineParams: RtcEngineParams,
        urlBase: String,
        businessParams: BusinessParams,
        lingCastParams: LingCastParams,
    ): Boolean = TODO("#5: create the RTC and RTM engines with their log config")

    fun initChannel(channelCount: Int, transModeType: TransModeType, listener: SpeechListener?) {
        TODO("#5: open the online channel in the given mode")
    }

    fun configure(audioChannels: Int, transModeType: TransModeType, eventHandler: SpeechListener?) {
        TODO("#5: configure the listen channel's audio and mode")
    }

    suspend fun login(): Result<Unit> = TODO("#5: RTM login of the session")

    suspend fun retrySetup(attempt: Int, token: ChannelToken?) {
        TODO("#5: set the RTM channel up again after a failed attempt")
    }

    suspend fun bindChannel(index: Int, token: ChannelToken) {
        TODO("#5: bind the RTM client to the channel at index")
    }

    suspend fun sendBatch(firstList: List<*>, secondList: List<*>): Any? =
        TODO("#5: send a batch of messages on the channel")

    suspend fun handleRoomDialog(roomNo: String) {
        TODO("#5: take over the room of a created dialog")
    }

    suspend fun flushRoomDialog() {
        TODO("#5: flush the room dialog of the session")
    }

    suspend fun applyRoomDialogResponse(response: TmkTranslationRoomDialogResponse?) {
        TODO("#5: apply a room dialog response to the session")
    }

    suspend fun loadPayload(key: String) {
        TODO("#5: load the payload stored under key")
    }

    suspend fun requestWithCallback(key: String, callback: (Any?) -> Unit): Any? =
        TODO("#5: run a request and hand its result to callback")

    suspend fun awaitResult(): Result<Any?> = TODO("#5: wait for the session's pending result")

    suspend fun fetchConfig(url: String?): Any? = TODO("#5: fetch the session's engine config")

    suspend fun execute(label: String, block: suspend () -> Any?): Any? =
        TODO("#5: run a service request of the session")

    suspend fun requestSpeech(sourceLangs: List<String>, targetLangs: List<String>): SpeechResponse? =
        TODO("#5: change the session's recognition and translation languages")

    suspend fun checkDialog(response: TmkTranslationRoomDialogResponse): Boolean =
        TODO("#5: check a room dialog against the session")

    fun setRecognizeLocale(locale: String) {
        TODO("#5: set the locale the session recognises")
    }

    fun setTranslateLocale(locale: String) {
        TODO("#5: set the locale the session translates to")
    }

    fun logEvent(event: SessionEvent, detail: String) {
        TODO("#5: log a session milestone")
    }

    fun logError(message: String) {
        TODO("#5: log a session error")
    }

    fun reportFailure(reason: TmkTranslationChannelStateReason, code: Int, message: String) {
        TODO("#5: report a channel failure to the listener")
    }

    fun changeState(
        kind: ChannelType.ChannelKind,
        state: ChannelType.ChannelState,
        reason: TmkTranslationChannelStateReason,
        message: String,
    ) {
        TODO("#5: change the state of one of the session's channels")
    }

    fun handleFailure(error: Throwable, inLogin: Boolean) {
        TODO("#5: handle a failure of the session")
    }

    fun releaseResources() {
        TODO("#5: release what the session's setup held")
    }

    companion object EngineDefaults {
        @Volatile
        var engineManager: RtcEngineManager? = null

        /** Bumped for every new RTM client; callbacks of an older one are ignored. */
        val generationCounter = AtomicInteger(0)

        /** The RTM client currently in use. */
        @Volatile
        var activeToken: ChannelToken? = null

        /** The user token the engine signs in with. */
        @Volatile
        var token: String = ""

        fun updateToken(token: String) {
            this.token = token
        }
    }
}
