/*
 * The online LingCast engine session: RTC audio in and out, the RTM message channel (login,
 * subscribe, incoming results), the room dialog it runs in, and its state reports. Not
 * app.net.AudioSink, an unrelated audio-push interface.
 */
package app.diagnosis2

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.diagnosis.AgoraDiagnosisConfig
import app.diagnosis.RtcEngineManager
import app.diagnosis.RtmClientWrapper
import app.diagnosis.RtmResultAdapter
import app.diagnosis.RtmSwitchMap
import app.diagnosis.SetLogFileFunction
import app.diagnosis.SetParametersFunction
import app.net.ChannelManager
import app.net.ChannelToken
import app.net.ResultCallback2
import app.net.RtcEngineParams
import app.net.SpeakerRoute
import app.net.connectAll
import app.room2.ApiRequestRunner
import app.session2.SessionController
import app.speech.SpeechListener
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.common.enums.TransModeType
import co.rendania.sdk.common.models.BusinessParams
import co.rendania.sdk.common.models.LingCastParams
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.CreateDialogRes
import co.rendania.sdk.lingcast.net.model.FlushSpeakerTtsReq
import co.rendania.sdk.lingcast.net.model.SpeechError
import co.rendania.sdk.lingcast.net.model.SpeechResponse
import app.constants.RoomConfigUpdater
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import io.agora.rtc2.Constants
import io.agora.rtc2.IAudioFrameObserver
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtm.MessageEvent
import io.agora.rtm.PublishOptions
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmConfig
import io.agora.rtm.RtmConstants
import io.agora.rtm.RtmEventListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import net.ResponseException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

class AudioSink {
    /** Milestones of the session written to the diagnosis log by logEvent. */
    enum class SessionEvent {
        /**
         * Written as the bracketed name before the room and detail in each info line.
         */
        CHANNEL_JOIN,
        LOGIN_SUCCESS,
        writeCrashStateToFile,
    }

    /** Scope of the session's background work. */
    val scope: Lazy<CoroutineScope> = lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    /** Runner of the session's service requests (room dialog creation). */
    val requestRunner: Lazy<ApiRequestRunner> = lazy { ApiRequestRunner() }

    /**
     * Set by release and cleared by initEngine. Once it is true, checkDialog, retrySetup and the
     * resolution callbacks do nothing.
     */
    @Volatile
    var released: Boolean = false

    /**
     * Set by stop and cleared by login. Like released, it makes retrySetup, bindChannel and
     * isActiveSession refuse work.
     */
    @Volatile
    var stopped: Boolean = false

    @Volatile
    var cancelled: Boolean = false

    /** Completed when the RTM login finishes; a new one for every login. */
    @Volatile
    var loginDeferred = CompletableDeferred<Unit>()

    /** Completed when the RTM channel subscription finishes; a new one for every login. */
    @Volatile
    var completion = CompletableDeferred<Unit>()

    var sessionController: SessionController? = null

    var speechListener: SpeechListener? = null

    /** Where the session's channel states go (the engine's runtime state). */
    var stateListener: ((TmkTranslationChannelState, TmkTranslationChannelStateReason, Int?, String, Boolean) -> Unit)? = null

    /** TTS audio of one remote uid as the RTC engine delivers it (delegate mode): uid, PCM, sample rate, channels. */
    var audioFrameListener: ((Int, ByteArray, Int, Int) -> Unit)? = null

    /**
     * Channel id that login subscribes to. handleRoomDialog fills it only while it is blank, and
     * checkDialog overwrites it with the dialog's room number.
     */
    var roomId: String = ""

    var firstLocale: String = ""

    var secondLocale: String = ""

    /** Audio channels of the pushed PCM (2: one per speaker, 1: mono) and the session's mode. */
    var channelCount: Int = 1
        /**
         * Both values can only be set through initChannel.
         */
        private set
    var transModeType: TransModeType = TransModeType.ONE_TO_ONE
        private set

    private var engineBaseUrl: String = ""
    private var businessParams: BusinessParams? = null
    private var lingCastParams: LingCastParams? = null
    private var appId: String = ""
    /**
     * The speech listener's error callbacks are posted here, so they run on the main thread
     * whatever thread reported the failure.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** The room dialog the RTC connections were joined for, and the joined connections by speaker channel. */
    @Volatile
    private var dialogResponse: TmkTranslationRoomDialogResponse? = null
    /**
     * Connections of the current dialog. checkDialog replaces them and stop releases them; the
     * field is null while nothing is joined.
     */
    private var channelManager: ChannelManager? = null
    /**
     * Maps a speaker channel value to the custom track id of its binding, in binding order. Access
     * is synchronized on the map itself because sendAudio runs on the caller's pushing thread.
     */
    private val tracks = LinkedHashMap<String, Int>()

    /** RTM channels of the session: index 0 is the room's. */
    private val rtmChannels = ArrayList<String>()
    /**
     * Set by reportFailure and cleared by login and releaseResources. handleFailure checks it so
     * that a login failure is not reported twice.
     */
    private var failureReported = false
    /**
     * The attempt number retrySetup last accepted. A FAILED channel state asks for the next
     * attempt with setupAttempt + 1.
     */
    private var setupAttempt = 0

    /**
     * Stores the service parameters and builds the RTC engine. The result is false only when
     * RtcEngine.create throws; a failing log configuration is logged but does not stop setup.
     */
    fun initEngine(
        context: Context,
        rtcEngineParams: RtcEngineParams,
        urlBase: String,
        businessParams: BusinessParams,
        lingCastParams: LingCastParams,
    ): Boolean {
        engineBaseUrl = urlBase
        this.businessParams = businessParams
        this.lingCastParams = lingCastParams
        appId = rtcEngineParams.appId
        // The engine's event handler only logs channel joins and errors.
        val manager = RtcEngineManager(object : IRtcEngineEventHandler() {
            override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
                logEvent(SessionEvent.CHANNEL_JOIN, "rtc channel=$channel uid=$uid")
            }

            override fun onError(err: Int) {
                logError("rtc error $err")
            }
        })
        val config = RtcEngineConfig().apply {
            // Falls back to the given context when applicationContext is null.
            mContext = context.applicationContext ?: context
            mAppId = rtcEngineParams.appId
            mEventHandler = manager.eventHandler
            // A negative value means unset, so RtcEngineConfig keeps its own default for that
            // field.
            if (rtcEngineParams.channelProfile >= 0) mChannelProfile = rtcEngineParams.channelProfile
            if (rtcEngineParams.audioScenario >= 0) mAudioScenario = rtcEngineParams.audioScenario
            if (rtcEngineParams.areaCode >= 0) mAreaCode = rtcEngineParams.areaCode
        }
        val engine = runCatching { RtcEngine.create(config) }.getOrElse {
            logError("rtc engine create failed: ${it.message}")
            return false
        }
        val diagnosis = AgoraDiagnosisConfig.create { logError("rtc log config: ${it.message}") }
        // The engine log file is set only when the diagnosis config provides a path.
        diagnosis.rtcLogFilePath?.let { SetLogFileFunction(engine)(it) }
        diagnosis.rtcDebugEngineParameters.forEach { SetParametersFunction(engine)(it) }
        engine.registerAudioFrameObserver(object : IAudioFrameObserver {
            override fun onPlaybackAudioFrameBeforeMixing(
                channelId: String, uid: Int, type: Int, samplesPerChannel: Int, bytesPerSample: Int,
                channels: Int, samplesPerSec: Int, buffer: ByteBuffer, renderTimeMs: Long, avsync_type: Int,
            ): Boolean {
                // The frame is read through a duplicate, so the buffer's position is left as the
                // engine set it, and the copied array can outlive the callback.
                val pcm = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
                audioFrameListener?.invoke(uid, pcm, samplesPerSec, channels)
                return true
            }
        })
        // The engine manager is stored in the companion, so every instance shares it. released is
        // cleared so a session can be set up again after release.
        manager.engine = engine
        engineManager = manager
        released = false
        return true
    }

    fun initChannel(channelCount: Int, transModeType: TransModeType, listener: SpeechListener?) {
        this.channelCount = channelCount
        this.transModeType = transModeType
        speechListener = listener
    }

    /** Lets the app pull the playback audio (pull mode) instead of the engine playing it. */
    fun enablePlaybackPull(sampleRate: Int, channels: Int): Boolean =
        engineManager?.engine?.setExternalAudioSink(true, sampleRate, channels) == 0

    /** The session's speaker routes for a dialog: one per speaker, or the room's own uid for a mono dialog. */
    private fun routesOf(response: TmkTranslationRoomDialogResponse): List<SpeakerRoute> {
        // Speakers whose connectUid is not numeric are skipped. The primary flag goes to the entry
        // at index 0 of response.speakers. For uids "101", "abc", "103" the result is two routes:
        // 101 flagged and 103 not.
        val speakers = response.speakers.mapIndexedNotNull { index, s ->
            val uid = s.connectUid.toIntOrNull() ?: return@mapIndexedNotNull null
            SpeakerRoute(s.channel, uid, s.rtcAccessToken, s.subscribeUid.toIntOrNull() ?: 0, index == 0)
        }
        if (speakers.isNotEmpty()) return speakers
        // Mono fallback when no speaker is usable: one LEFT route with the room's uid and token,
        // subscribing to the first translation's uid, or 0. An empty list comes back when the
        // room's uid is not numeric either.
        val uid = response.connectUid.toIntOrNull() ?: return emptyList()
        val subscribe = response.translationList.firstOrNull()?.subscribeUid?.toIntOrNull() ?: 0
        return listOf(SpeakerRoute(SpeakerChannel.LEFT.value, uid, response.rtcAccessToken, subscribe, true))
    }

    /** Joins the RTC connections of the dialog's speaker routes; false when a route cannot join. */
    private suspend fun joinRoutes(response: TmkTranslationRoomDialogResponse): Boolean {
        val manager = engineManager ?: return false
        val routes = routesOf(response)
        // The first route joins as the primary connection, and the remaining routes are passed to
        // connectAll as secondaries.
        val primary = routes.firstOrNull() ?: return false
        val channels = ChannelManager(manager)
        // coroutineScope returns only after every coroutine started inside it has finished, so
        // results holds the outcome of each join.
        val results = coroutineScope { connectAll(channels, routes.drop(1), response.roomNo, primary) }
        // The bindings of successful joins are recorded before any failure is checked.
        results.filterIsInstance<ChannelManager.JoinResult.Success>().forEach {
            channels.bindings[it.binding.channel] = it.binding
        }
        val failure = results.filterIsInstance<ChannelManager.JoinResult.Failure>().firstOrNull()
        // A single failed route undoes the whole join: channels.releaseAll runs and channelManager
        // stays null, because checkDialog already cleared it.
        if (failure != null) {
            logError("rtc join failed code=${failure.errorCode} ${failure.message}")
            channels.releaseAll()
            return false
        }
        // The track map is rebuilt under its lock, so sendAudio never reads a half-filled map.
        synchronized(tracks) {
            tracks.clear()
            channels.bindings.values.forEach { tracks[it.channel] = it.trackId }
        }
        channelManager = channels
        return true
    }

    /** Sends pushed PCM: two channels are split per speaker, one channel goes to the first route. */
    fun sendAudio(data: ByteArray, channels: Int, sampleRate: Int) {
        // Audio is dropped without an error while there is no engine or no joined track.
        val engine = engineManager?.engine ?: return
        val ids = synchronized(tracks) { tracks.values.toList() }
        if (ids.isEmpty()) return
        // Interleaved 16-bit stereo is 4 bytes per frame, left sample first. For example, 3200
        // bytes give 800 frames and two 1600-byte mono buffers: the left one goes to the first
        // track and the right one to the second. A trailing partial frame is dropped by the
        // integer division.
        if (channels == 2 && ids.size >= 2) {
            val frames = data.size / 4
            val left = ByteArray(frames * 2)
            val right = ByteArray(frames * 2)
            for (i in 0 until frames) {
                left[2 * i] = data[4 * i]; left[2 * i + 1] = data[4 * i + 1]
                right[2 * i] = data[4 * i + 2]; right[2 * i + 1] = data[4 * i + 3]
            }
            engine.pushExternalAudioFrame(left, System.currentTimeMillis(), sampleRate, 1, Constants.BytesPerSample.TWO_BYTES_PER_SAMPLE, ids[0])
            engine.pushExternalAudioFrame(right, System.currentTimeMillis(), sampleRate, 1, Constants.BytesPerSample.TWO_BYTES_PER_SAMPLE, ids[1])
            return
        }
        // Every other case sends the data unchanged to the first track.
        engine.pushExternalAudioFrame(data, System.currentTimeMillis(), sampleRate, 1, Constants.BytesPerSample.TWO_BYTES_PER_SAMPLE, ids[0])
    }

    /** Sends mono PCM of one speaker on that speaker's route. */
    fun sendAudio(data: ByteArray, speaker: SpeakerChannel, sampleRate: Int) {
        val engine = engineManager?.engine ?: return
        // Falls back to the first track when the speaker has no binding of its own, for example in
        // a mono dialog that only binds LEFT.
        val id = synchronized(tracks) { tracks[speaker.value] ?: tracks.values.firstOrNull() } ?: return
        engine.pushExternalAudioFrame(data, System.currentTimeMillis(), sampleRate, 1, Constants.BytesPerSample.TWO_BYTES_PER_SAMPLE, id)
    }

    /** The RTM client of the session, its listener handing messages and states to RtmMessageHandler. */
    private fun newRtmClient(generation: Int, holder: Ref.ObjectRef<RtmClientWrapper?>): RtmClient {
        // The RTM user id is the dialog's connectUid, or else roomId. The app id is the dialog's
        // rtcAppId, or else the app id the engine was created with.
        val userId = dialogResponse?.connectUid?.takeIf { it.isNotBlank() } ?: roomId
        return RtmClient.create(
            RtmConfig.Builder(dialogResponse?.rtcAppId?.takeIf { it.isNotBlank() } ?: appId, userId)
                .eventListener(object : RtmEventListener {
                    override fun onMessageEvent(event: MessageEvent) {
                        // holder is filled only after create returns, so events that arrive before
                        // the wrapper is set are dropped.
                        val token = holder.element ?: return
                        // String payloads are turned into bytes (toByteArray encodes UTF-8), and
                        // payloads of any other type are ignored.
                        val bytes = when (val data = event.message.data) {
                            is ByteArray -> data
                            is String -> data.toByteArray()
                            else -> return
                        }
                        // A new handler is built for each message and carries this client's
                        // generation, so the resolution can reject messages from a replaced
                        // client.
                        RtmMessageHandler(resolution, generation, token).handleRawMessage(event.channelName, bytes)
                    }

                    override fun onConnectionStateChanged(
                        channelName: String,
                        state: RtmConstants.RtmConnectionState,
                        reason: RtmConstants.RtmConnectionChangeReason,
                    ) {
                        val token = holder.element ?: return
                        // The RTM enums are passed on as their entries in the RtmSwitchMap tables,
                        // looked up by ordinal.
                        RtmMessageHandler(resolution, generation, token).onConnectionStateChanged(
                            RtmSwitchMap.`$SwitchMap$io$agora$rtm$RtmConstants$RtmConnectionState`[state.ordinal],
                            RtmSwitchMap.`$SwitchMap$io$agora$rtm$RtmConstants$RtmConnectionChangeReason`[reason.ordinal],
                        )
                    }
                })
                .build()
        )
    }

    /**
     * The order of steps matters. Flags and deferreds are reset, the generation is bumped, the new
     * client is built, the old client is logged out and released, the token is swapped, and the
     * channel list is reset to the room. Only then does the login start, and the call waits in
     * TimeoutAwaitSuspend.
     */
    suspend fun login(): Result<Unit> {
        stopped = false
        failureReported = false
        loginDeferred = CompletableDeferred()
        completion = CompletableDeferred()
        val channelId = roomId
        // Bumping the generation before the client exists makes every callback of the previous
        // client fail isActiveSession.
        val generation = Ref.IntRef().apply { element = generationCounter.incrementAndGet() }
        val holder = Ref.ObjectRef<RtmClientWrapper?>()
        // If the client cannot be created, login returns the failure before the old client has
        // been touched.
        val client = runCatching { newRtmClient(generation.element, holder) }.getOrElse { return Result.failure(it) }
        val wrapper = RtmClientWrapper(client)
        holder.element = wrapper
        activeToken?.let { old -> (old as? RtmClientWrapper)?.rtmClient?.let { it.logout(RtmResultAdapter(DialogRequestCoroutine())); it.release() } }
        activeToken = wrapper
        synchronized(rtmChannels) {
            rtmChannels.clear()
            rtmChannels.add(channelId)
        }
        val loginCallback = RtmLoginCallback(this, generation, wrapper, channelId)
        client.login(token, RtmResultAdapter(object : ResultCallback2 {
            override fun onSuccess() {
                loginCallback.onSuccess()
                // The deferred is completed only while this wrapper is still the active one; a
                // later login has already replaced the deferred.
                if (activeToken === wrapper && !loginDeferred.isCompleted) loginDeferred.complete(Unit)
            }

            override fun onError(message: String) = loginCallback.onError(message)
        }))
        // map discards the awaited value and keeps only success or failure.
        return awaitResult().map { }
    }

    suspend fun retrySetup(attempt: Int, token: ChannelToken?) {
        if (released || stopped) return
        // A token that is no longer active has its client released and nulled, so the wrapper
        // cannot be used again.
        if (token != null && token !== activeToken) (token as? RtmClientWrapper)?.let { it.rtmClient?.release(); it.rtmClient = null }
        setupAttempt = attempt
        // The allowed count is MAX_SETUP_ATTEMPTS = 3. Attempt 4 reports MESSAGE_CHANNEL_FAILURE
        // and starts no further login.
        if (attempt > MAX_SETUP_ATTEMPTS) {
            reportFailure(TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE, TmkTranslationException.ErrorCodes.RTC_OPERATION_FAILED, "rtm setup failed after $attempt attempts")
            return
        }
        runRtmLogin(this)
    }

    suspend fun bindChannel(index: Int, token: ChannelToken) {
        // An index outside the channel list makes the call return without doing anything.
        val channel = synchronized(rtmChannels) { rtmChannels.getOrNull(index) } ?: return
        if (token !== activeToken || released || stopped) return
        val client = (token as? RtmClientWrapper)?.rtmClient ?: return
        // The current generation is read, not bumped, because the subscription belongs to the
        // client that is already active.
        val generation = Ref.IntRef().apply { element = generationCounter.get() }
        client.subscribe(channel, io.agora.rtm.SubscribeOptions().apply { setWithMessage(true) },
            RtmResultAdapter(DownloadProgressTracker(this, generation, token, channel)))
    }

    /**
     * The call publishes pairs taken from the two lists in turn, awaiting each publish, and
     * returns the number that succeeded. zip stops at the shorter list, so 3 channels and 2
     * messages give at most 2 publishes. Non-String channels and null messages are skipped, and
     * the result is 0 when there is no client.
     */
    suspend fun sendBatch(channels: List<*>, messages: List<*>): Any? {
        val client = (activeToken as? RtmClientWrapper)?.rtmClient ?: return 0
        var sent = 0
        channels.zip(messages).forEach { (channel, message) ->
            if (channel !is String || message == null) return@forEach
            val ok = suspendCancellableCoroutine { cont ->
                client.publish(channel, message.toString(), PublishOptions(), RtmResultAdapter(object : ResultCallback2 {
                    // Both outcomes resume with a Boolean, so a failed publish is counted out
                    // instead of thrown.
                    override fun onSuccess() = cont.resume(true)
                    override fun onError(message: String) = cont.resume(false)
                }))
            }
            if (ok) sent++
        }
        return sent
    }

    suspend fun handleRoomDialog(roomNo: String) {
        // roomNo is used only while no room id has been set.
        if (roomId.isBlank()) roomId = roomNo
        // Rejoins the last known dialog when it has no connections, as after stop.
        if (channelManager == null && dialogResponse != null) applyRoomDialogResponse(null)
        runRtmLogin(this)
    }

    suspend fun flushRoomDialog() {
        val room = roomId.takeIf { it.isNotBlank() } ?: return
        val runner = requestRunner.value
        // One flush request is sent per joined speaker channel. A failure is logged and the next
        // channel is still flushed.
        val channels = synchronized(tracks) { tracks.keys.toList() }
        channels.forEach { channel ->
            runCatching {
                runner.executeWithRetry { ApiRequestRunner.obtainService(runner).flushSpeakerTts(room, FlushSpeakerTtsReq(channel)) }
            }.onFailure { logError("flush tts of $channel failed: ${it.message}") }
        }
    }

    suspend fun applyRoomDialogResponse(response: TmkTranslationRoomDialogResponse?) {
        // A null response reuses the last dialog; when none is known either, the call does
        // nothing.
        val target = response ?: dialogResponse ?: return
        checkDialog(target)
    }

    suspend fun loadPayload(key: String) {
        updateToken(app.storage.MmkvStore.getString(key, token))
    }

    suspend fun requestWithCallback(key: String, callback: (Any?) -> Unit): Any? {
        val result = fetchConfig(key)
        callback(result)
        return result
    }

    suspend fun awaitResult(): Result<Any?> = TimeoutAwaitSuspend(this)()

    /**
     * No request is made here: the url comes back when it is not blank, and otherwise the engine's
     * base url.
     */
    suspend fun fetchConfig(url: String?): Any? = url?.takeIf { it.isNotBlank() } ?: engineBaseUrl

    /**
     * A BaseResponse with a non-zero code is thrown as ResponseException, and one with code 0 is
     * unwrapped to its data. A CreateDialogRes starts handleRoomDialog on the session scope
     * without waiting for it.
     */
    suspend fun execute(label: String, block: suspend () -> Any?): Any? {
        val response = block()
        val data = if (response is BaseResponse<*>) {
            if (response.code != 0) throw ResponseException(SpeechError(response.code, response.message))
            response.data
        } else {
            response
        }
        SdkDiagnosisManager.d(TAG, "room=$roomId dialog request $label done")
        if (data is CreateDialogRes) {
            scope.value.launch { handleRoomDialog(data.roomNo) }
        }
        return data
    }

    suspend fun requestSpeech(sourceLangs: List<String>, targetLangs: List<String>): SpeechResponse? {
        val room = roomId.takeIf { it.isNotBlank() } ?: return null
        val response = RoomConfigUpdater.updateRoomLocale(room, sourceLangs, targetLangs)
        // The locales are stored only when the update succeeds: the first non-blank source and
        // target, trimmed.
        if (response.isSuccess) {
            sourceLangs.firstOrNull { it.isNotBlank() }?.let { setRecognizeLocale(it.trim()) }
            targetLangs.firstOrNull { it.isNotBlank() }?.let { setTranslateLocale(it.trim()) }
        }
        return response
    }

    suspend fun checkDialog(response: TmkTranslationRoomDialogResponse): Boolean {
        if (released) return false
        // The old connections are released and cleared first, so a join that fails leaves none
        // behind.
        channelManager?.releaseAll()
        channelManager = null
        dialogResponse = response
        roomId = response.roomNo
        return joinRoutes(response)
    }

    fun setRecognizeLocale(locale: String) {
        firstLocale = locale
    }

    fun setTranslateLocale(locale: String) {
        secondLocale = locale
    }

    fun logEvent(event: SessionEvent, detail: String) {
        SdkDiagnosisManager.i(TAG, "[${event.name}] room=$roomId $detail")
    }

    fun logError(message: String) {
        SdkDiagnosisManager.e(TAG, "room=$roomId $message")
    }

    fun reportFailure(reason: TmkTranslationChannelStateReason, code: Int, message: String) {
        failureReported = true
        logError("failure reason=${reason.name} code=$code $message")
        // The state listener is told FAILED at once, and the speech listener's error is posted to
        // the main thread.
        stateListener?.invoke(TmkTranslationChannelState.FAILED, reason, code, message, true)
        val listener = speechListener ?: return
        mainHandler.post { listener.onError(SpeechError(code, message)) }
    }

    fun changeState(
        kind: ChannelType.ChannelKind,
        state: ChannelType.ChannelState,
        reason: TmkTranslationChannelStateReason,
        message: String,
    ) {
        changeState(kind, state, reason, null, message)
    }

    private fun changeState(
        kind: ChannelType.ChannelKind,
        state: ChannelType.ChannelState,
        reason: TmkTranslationChannelStateReason,
        code: Int?,
        message: String,
    ) {
        // ACTIVE and CONNECTED map to RUNNING, CONNECTING and RECONNECTING map to RECONNECTING,
        // and FAILED stays FAILED.
        val runtime = when (state) {
            ChannelType.ChannelState.ACTIVE, ChannelType.ChannelState.CONNECTED -> TmkTranslationChannelState.RUNNING
            ChannelType.ChannelState.CONNECTING, ChannelType.ChannelState.RECONNECTING -> TmkTranslationChannelState.RECONNECTING
            ChannelType.ChannelState.FAILED -> TmkTranslationChannelState.FAILED
        }
        SdkDiagnosisManager.d(TAG, "${kind.name} ${state.name} reason=${reason.name} $message")
        stateListener?.invoke(runtime, reason, code, message, true)
    }

    fun handleFailure(error: Throwable, inLogin: Boolean) {
        logError("session failure inLogin=$inLogin: ${error.message}")
        // A login failure that was already reported is only logged.
        if (inLogin && failureReported) return
        reportFailure(TmkTranslationChannelStateReason.MESSAGE_CHANNEL_FAILURE, TmkTranslationException.ErrorCodes.RTC_OPERATION_FAILED, error.message ?: error.javaClass.simpleName)
    }

    /**
     * Only the retry count and the reported flag are reset; clients and connections are left as
     * they are.
     */
    fun releaseResources() {
        setupAttempt = 0
        failureReported = false
    }

    /** Stops the session: the RTM client logs out, the RTC connections are left; the engine stays for a restart. */
    fun stop() {
        // stopped is set first, so resolution.isReady turns false before the client goes away.
        stopped = true
        (activeToken as? RtmClientWrapper)?.rtmClient?.let { client ->
            client.logout(RtmResultAdapter(DialogRequestCoroutine()))
            client.release()
        }
        activeToken = null
        // The generation is bumped so callbacks still in flight from the logged-out client are
        // rejected.
        generationCounter.incrementAndGet()
        channelManager?.releaseAll()
        channelManager = null
        synchronized(tracks) { tracks.clear() }
    }

    /** Ends the session for good and destroys the RTC engine. */
    fun release() {
        stop()
        released = true
        // RtcEngine.destroy is static and tears down the SDK's single engine instance.
        if (engineManager?.engine != null) RtcEngine.destroy()
        engineManager = null
        // Cancelling the SupervisorJob ends all work launched on the scope. Reading scope.value
        // creates the scope first if nothing has used it yet.
        scope.value.coroutineContext[kotlinx.coroutines.Job]?.cancel()
    }

    /** What RtmMessageHandler needs from this session. */
    private val resolution = object : ChannelResolution {
        // The resolution is the session's view given to RtmMessageHandler, which reads the session
        // state through these getters.
        override val isReady: Boolean
            get() = !released && !stopped

        override val handler: Handler
            get() = mainHandler

        override val speechListener: SpeechListener?
            get() = this@AudioSink.speechListener

        override val scope: CoroutineScope
            get() = this@AudioSink.scope.value

        override val sessionController: SessionController?
            get() = this@AudioSink.sessionController

        // A session counts as active only when it is neither released nor stopped, its generation
        // is the current one and its token is the active one.
        override fun isActiveSession(sessionId: Int, token: ChannelToken): Boolean =
            !released && !stopped && sessionId == generationCounter.get() && token === activeToken

        override suspend fun releaseChannel(token: ChannelToken, sessionId: Int) {
            if (!isActiveSession(sessionId, token)) return
            val client = (token as? RtmClientWrapper)?.rtmClient ?: return
            // The channel list is copied under its lock, then each channel is unsubscribed outside
            // the lock.
            synchronized(rtmChannels) { rtmChannels.toList() }.forEach { client.unsubscribe(it, null) }
        }

        override fun normalizeTraceId(traceId: String?): String? = traceId?.trim()?.takeIf { it.isNotEmpty() }

        override fun reportConnectionState(label: String, state: Int, reason: Int) {
            SdkDiagnosisManager.d(TAG, "rtm connection $label state=$state reason=$reason")
        }

        override fun updateChannelState(
            kind: ChannelType.ChannelKind,
            state: ChannelType.ChannelState,
            reason: TmkTranslationChannelStateReason,
            errorCode: Int?,
            errorMessage: String,
            isError: Boolean,
            sessionId: Int,
        ) {
            // State reports from an older generation are ignored.
            if (sessionId != generationCounter.get()) return
            changeState(kind, state, reason, errorCode, errorMessage)
            // A FAILED state logs the active client out with a DiagnosisCallback that carries the
            // next attempt number.
            if (state == ChannelType.ChannelState.FAILED) {
                val token = activeToken ?: return
                (token as? RtmClientWrapper)?.rtmClient?.logout(RtmResultAdapter(DiagnosisCallback(this@AudioSink, token, setupAttempt + 1)))
            }
        }
    }

    companion object {
        private const val TAG = "AudioSink"

        /** RTM setups tried after a failure before the session gives up. */
        private const val MAX_SETUP_ATTEMPTS = 3

        /**
         * This field lives in the companion, so all AudioSink instances share it; initEngine sets
         * it and release clears it.
         */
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

        /**
         * Stores the user token that the next login sends.
         */
        fun updateToken(token: String) {
            this.token = token
        }
    }
}
