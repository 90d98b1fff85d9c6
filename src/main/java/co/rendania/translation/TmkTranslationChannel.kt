/*
 * Wraps one speech translation session: it picks a result handler and an engine from the
 * configured mode and scenario, sends every lifecycle and update request to that engine, and keeps
 * the channel's visible state in a ChannelStateMachine. The expected order is initAsync, then
 * joinAsync for a room when needed, then start, then pushStreamAudioData while the state is
 * RUNNING or DEGRADED, then stop and finally destroy. The atomic flags started, joined and
 * destroyed let calls arrive from any thread without running a step twice or after teardown.
 * Results go back through lambdas or ActionCallback, mostly posted to the main thread. A companion
 * list tracks registered channels, and a channel leaves that list when it stops, fails or is
 * destroyed.
 */
package co.rendania.translation

import android.content.Context
import android.os.Handler
import android.os.Looper
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.enums.TmkTranslateDeliveryMode
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import app.cancel.CancellationToken
import app.cancel.MainThreadDispatcher
import app.cancel.TranslationListenerProxy
import app.translation.channel.ChannelController
import app.translation.channel.ChannelEventForwarder
import app.translation.channel.ChannelOperation
import app.translation.channel.ChannelStateMachine
import app.translation.channel.CompletionListener
import engines.JsonParser2
import engines.ScenarioOnlineEngine
import app.translation.channel.SessionResultMerger
import app.translation.channel.TranslationChannelEngine
import app.network.NetworkStatus
import dns.WorkflowLogger
import app.crypto2.ChannelStartCallback
import app.crypto2.StringDecryptor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmOverloads
import co.rendania.translation.TmkTranslationException.ErrorCodes

/**
 * 翻译通道（多语种语音翻译）
 */
class TmkTranslationChannel(
    private val config: TmkTransChannelConfig,
    context: Context
) {
    /**
     * Keeps the application context rather than the caller's context, because the application
     * context lives as long as the process and is what initAsync hands to the engine.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Holds the proxy built in setTranslationListener, or null. The state machine reads it through
     * a lambda, so each state event goes to whatever proxy is current at that moment.
     */
    internal var listener: TranslationListenerProxy? = null

    /**
     * Holds the same proxy as listener. It is kept apart so that setTranslationListener and
     * destroy can deactivate the old proxy and shut down its executor before replacing or dropping
     * it.
     */
    private var listenerDispatcher: TranslationListenerProxy? = null

    /**
     * Handler on the main looper. postSuccess, postError, joinAsync and the start failure path use
     * it to deliver callbacks on the main thread.
     */
    internal val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * 翻译模式
     */
    val translationMode: TranslationMode = config.defaultMode ?: TranslationMode.ONLINE

    /**
     * 通道场景
     */
    val scenario: Scenario? = config.scenario

    /**
     * 通道的引擎
     */
    val channelEngineType: EngineType?

    private val engine: AbstractChannelEngine?

    private val resultArena: ChannelOperation?

    internal val started = AtomicBoolean(false)
    /**
     * Set to true only when joinRoom reports success. startChannel reads it to allow a start while
     * a joined room is still connecting RTC.
     */
    private val joined = AtomicBoolean(false)
    /**
     * Once set to true it never goes back to false. destroy therefore runs its teardown only once,
     * and startChannel and the public update methods refuse work after it.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Time in milliseconds of the last audio push log line, shared by both pushStreamAudioData
     * overloads. Starting at 0 makes the first push always log.
     */
    private val lastAudioPushTime = AtomicLong(0L)

    /**
     * The state machine receives a listener supplier, a logger and an observer. onStateChanged is
     * the observer, and it resets started and unregisters the channel on terminal states.
     */
    private val stateMachine: ChannelStateMachine = ChannelStateMachine(
        { listener },
        { message, level -> logStateEvent(message, level) },
        { snapshot -> onStateChanged(snapshot) }
    )

    init {
        // MIX mode merges session results with SessionResultMerger. Every other mode forwards
        // events through ChannelEventForwarder.
        val arena: ChannelOperation = if (translationMode == TranslationMode.MIX) {
            SessionResultMerger()
        } else {
            ChannelEventForwarder()
        }
        // Holds whatever listener is set during construction. setTranslationListener,
        // onEngineReady and destroy later replace or clear the listener on the result handler and
        // the engine.
        arena.listener = listener
        resultArena = arena

        // Engine selection: OFFLINE_AUDIO gives JsonParser2. OFFLINE with ONE_TO_ONE gives
        // ScenarioOnlineEngine, and OFFLINE otherwise gives JsonParser2. ONLINE with ONE_TO_ONE
        // gives TranslationChannelEngine, and ONLINE with any other or a null scenario gives
        // ChannelController. Any other mode, such as MIX, gives JsonParser2. For example, a config
        // with no default mode and no scenario becomes ONLINE with ChannelController.
        val channelEngine: AbstractChannelEngine = when (translationMode) {
            TranslationMode.OFFLINE_AUDIO -> JsonParser2()
            TranslationMode.OFFLINE -> when (scenario) {
                Scenario.ONE_TO_ONE -> ScenarioOnlineEngine()
                else -> JsonParser2()
            }

            TranslationMode.ONLINE -> when (scenario) {
                Scenario.ONE_TO_ONE -> TranslationChannelEngine()
                Scenario.ONE_TO_MANY -> ChannelController()
                else -> ChannelController()
            }

            else -> JsonParser2()
        }
        engine = channelEngine
        // The engine type is read from the engine actually built, so it always matches the branch
        // taken above.
        channelEngineType = channelEngine.getType()
        // The engine gets the state machine right away. onEngineReady attaches it again after init
        // completes.
        engine?.setStateMachine(stateMachine)
    }

    /**
     * Returns the state machine's current snapshot and changes nothing.
     */
    fun currentRuntimeState(): TmkTranslationChannelStateSnapshot {
        return stateMachine.getCurrentSnapshot()
    }

    /**
     * Starts with no callbacks, so success or failure is visible only through state changes and
     * the listener.
     */
    internal fun start() {
        startChannel(null, null)
    }

    /**
     * 使用回调参数启动引擎
     */
    internal fun start(
        onReady: () -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // The onReady and onError lambdas go to ChannelStartCallback, except for the early exits
        // in startChannel, which call them directly.
        startChannel(onReady, onError)
    }

    private fun startChannel(
        onReady: (() -> Unit)?,
        onError: ((Int, String) -> Unit)?
    ) {
        // A destroyed channel never starts again, and no callback fires in that case.
        if (destroyed.get()) return
        val before = stateMachine.getCurrentSnapshot()
        val current = stateMachine.getCurrentSnapshot()
        // A start is allowed from IDLE or STOPPED, and from FAILED only when the failure is marked
        // recoverable. For example, a FAILED state left by notifyFailure has isRecoverable false,
        // so the start is refused.
        val canStart = when (current.state) {
            TmkTranslationChannelState.IDLE, TmkTranslationChannelState.STOPPED -> true
            TmkTranslationChannelState.FAILED -> current.isRecoverable
            else -> false
        }
        // 已加入房间且 RTC 正在连接时仍允许启动
        val shouldDeferStart = !canStart &&
            joined.get() &&
            before.state == TmkTranslationChannelState.STARTING &&
            (before.reason == TmkTranslationChannelStateReason.RTC_CONNECTING ||
                before.reason == TmkTranslationChannelStateReason.RTC_CONNECTED)
        // A refused start is logged at level 'W'. Only RUNNING or DEGRADED then call onReady, so a
        // caller waiting on a channel that is already running still proceeds. In STARTING,
        // STOPPING or RECONNECTING no callback fires at all.
        if (!canStart && !shouldDeferStart) {
            SdkDiagnosisManager.logWorkflow(
                config.extraParams,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(95, -120, -119, -128, 64),
                    byteArrayOf(12, -36, -56, -44, 5, 77, 25, -70)
                ),
                "ignore channel start for state=${stateMachine.getCurrentSnapshot().state.rawValue}",
                'W'
            )
            val snapshot = stateMachine.getCurrentSnapshot()
            if (snapshot.state == TmkTranslationChannelState.RUNNING || snapshot.state == TmkTranslationChannelState.DEGRADED) {
                onReady?.invoke()
            }
            return
        }
        // Only one caller can switch started from false to true. A concurrent second start returns
        // with no callback, even when it was given lambdas.
        if (!started.compareAndSet(false, true)) return
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(5, -110, -105, -47, 101, -9, -89, -54),
                byteArrayOf(82, -35, -59, -102, 35, -69, -24, -99)
            ),
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())
        )
        val currentEngine = engine
        // With no engine the state becomes FAILED with isRecoverable false, and onError runs
        // synchronously on the calling thread.
        if (currentEngine == null) {
            stateMachine.updateState(
                null,
                TmkTranslationChannelState.FAILED,
                TmkTranslationChannelStateReason.ENGINE_ERROR,
                ErrorCodes.CHANNEL_CREATION_FAILED,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-37, 3, -103, -126, -1, 2, 56, 120, -20, 8, -97, -97, -8, 8, 118, 59, -8, 12, -105, -121, -12, 3),
                    byteArrayOf(-98, 109, -2, -21, -111, 103, 24, 27)
                ),
                false
            )
            onError?.invoke(
                ErrorCodes.CHANNEL_CREATION_FAILED,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-98, 7, 115, -111, 58, -69, 39, -47, -87, 12, 117, -116, 61, -79, 105, -110, -67, 8, 125, -108, 49, -70),
                    byteArrayOf(-37, 105, 20, -8, 84, -34, 7, -78)
                )
            )
            return
        }
        // STARTING is published before the engine starts, so listeners see the transition before
        // any ready or error event from the engine.
        stateMachine.updateState(
            currentEngine,
            TmkTranslationChannelState.STARTING,
            TmkTranslationChannelStateReason.START_REQUESTED,
            message = StringDecryptor.stringFog.decrypt(
                byteArrayOf(-25, 38, 33, -101, 19, -92, -22, -100, -9, 58, 33, -121, 9, -31, -12, -39, -11, 59, 37, -122, 9, -92, -30),
                byteArrayOf(-124, 78, 64, -11, 125, -63, -122, -68)
            )
        )
        try {
            // The engine reports completion through ChannelStartCallback, which receives this
            // channel and both caller lambdas.
            currentEngine.start(ChannelStartCallback(this, onReady, onError))
        } catch (e: Exception) {
            // started is cleared when the engine throws. Together with the recoverable FAILED
            // state set below, this lets a later start pass both the state check and the started
            // check.
            started.set(false)
            // Uses the exception's message when it has one, and a fixed fallback text otherwise.
            val message = e.message ?: StringDecryptor.stringFog.decrypt(
                byteArrayOf(56, -90, 117, 78, -30, 13, 86, -86, 8, -70, 117, 82, -8, 72, 92, -21, 18, -94, 113, 68),
                byteArrayOf(123, -50, 20, 32, -116, 104, 58, -118)
            )
            stateMachine.updateState(
                currentEngine,
                TmkTranslationChannelState.FAILED,
                TmkTranslationChannelStateReason.ENGINE_ERROR,
                ErrorCodes.CHANNEL_CREATION_FAILED,
                message,
                true
            )
            // Unlike the no-engine path, this error is posted to the main thread, so it arrives
            // after startChannel has returned.
            onError?.let {
                mainHandler.post { it(ErrorCodes.CHANNEL_CREATION_FAILED, message) }
            }
        }
    }

    /**
     * 注册
     */
    fun register() {
        // Adds the channel to the shared list on the main thread. addToChannelList skips destroyed
        // channels and channels already in the list.
        runOnMainThread {
            addToChannelList(this)
        }
    }

    /**
     * 反注册
     */
    fun unregister() {
        // Removes the channel on the main thread. This is safe to call repeatedly, because
        // removing an absent channel does nothing.
        runOnMainThread {
            removeFromChannelList(this)
        }
    }

    /**
     * On the main thread the block runs before this method returns. On any other thread it is
     * posted and runs later, so a caller cannot rely on the list having changed when the call
     * returns.
     */
    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
            return
        }
        mainHandler.post { block() }
    }

    /**
     * 初始化引擎
     */
    fun initAsync(
        onReady: () -> Unit,
        onError: (Int, String) -> Unit
    ) {
        // On success onEngineReady attaches the result handler, listener and state machine, moves
        // to IDLE and calls onReady. On failure notifyFailure sets FAILED and then calls onError.
        // Both run on whatever thread the engine uses for its callbacks.
        val currentEngine = engine
        if (currentEngine != null) {
            currentEngine.init(
                appContext,
                config,
                { onEngineReady(onReady) },
                { code, msg -> notifyFailure(onError, code, msg.orEmpty()) }
            )
            return
        }
        // When there is no engine, onError is called synchronously and the state is left
        // unchanged.
        onError(
            ErrorCodes.CHANNEL_CREATION_FAILED,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-83, 120, -22, -104, -22, -115, -77, 95, -102, 115, -20, -123, -19, -121, -3, 28, -114, 119, -28, -99, -31, -116),
                byteArrayOf(-24, 22, -115, -15, -124, -24, -109, 60)
            )
        )
    }

    /**
     * 加入房间
     */
    internal fun joinAsync(
        dialogResponse: TmkTranslationRoomDialogResponse,
        notifyListener: Boolean = true,
        onSuccess: () -> Unit,
        onError: (Int, String) -> Unit
    ): Cancelable {
        // With no engine the channel fails without retry, posts the error and returns a fresh
        // token, which cannot stop anything already queued.
        val engine = engine ?: run {
            val message = StringDecryptor.stringFog.decrypt(
                byteArrayOf(48, -89, -115, 45, -31, -33, -64, -56, 7, -84, -117, 48, -26, -43, -114, -117, 19, -88, -125, 40, -22, -34),
                byteArrayOf(117, -55, -22, 68, -113, -70, -32, -85)
            )
            stateMachine.updateState(
                null,
                TmkTranslationChannelState.FAILED,
                TmkTranslationChannelStateReason.ENGINE_ERROR,
                ErrorCodes.CHANNEL_CREATION_FAILED,
                message,
                false
            )
            mainHandler.post { onError(ErrorCodes.CHANNEL_CREATION_FAILED, message) }
            return CancellationToken()
        }
        // STARTING with reason RTC_CONNECTING is the state that startChannel's deferred-start
        // check recognizes, so start can be called during the join.
        stateMachine.updateState(
            engine,
            TmkTranslationChannelState.STARTING,
            TmkTranslationChannelStateReason.RTC_CONNECTING,
            message = "channel joining room=${dialogResponse.roomNo}"
        )
        // The Cancelable returned comes from the engine's joinRoom, so cancelling it affects only
        // what the engine honors.
        return engine.joinRoom(dialogResponse, object : CompletionListener {
            // The first of onSuccess or onError wins, and any later or repeated call from the
            // engine is ignored.
            private val done = AtomicBoolean(false)
            override fun onSuccess() {
                if (!done.compareAndSet(false, true)) return
                // After a join succeeds the room is marked joined, joined becomes true and the
                // state returns to IDLE, which startChannel accepts. Passing notifyListener as
                // false keeps that IDLE update away from the listener.
                config.room?.markJoined()
                joined.set(true)
                stateMachine.updateState(
                    engine,
                    TmkTranslationChannelState.IDLE,
                    TmkTranslationChannelStateReason.NONE,
                    message = StringDecryptor.stringFog.decrypt(
                        byteArrayOf(119, 114, 6, -54, 29, -71, -80, -37, 126, 117, 14, -54, 22, -72),
                        byteArrayOf(20, 26, 103, -92, 115, -36, -36, -5)
                    ),
                    notifyListener = notifyListener
                )
                // onSuccess is posted to the main thread after the state update, so it sees IDLE.
                mainHandler.post { onSuccess.invoke() }
            }

            override fun onError(code: Int, msg: String) {
                if (!done.compareAndSet(false, true)) return
                // The room is marked as failed, and FAILED is set with isRecoverable true, so a
                // later join or start is still accepted.
                config.room?.markJoinFailed()
                stateMachine.updateState(
                    engine,
                    TmkTranslationChannelState.FAILED,
                    TmkTranslationChannelStateReason.ENGINE_ERROR,
                    code,
                    msg,
                    true
                )
                // onError is posted to the main thread with the engine's own code and message.
                mainHandler.post { onError.invoke(code, msg) }
            }
        })
    }

    internal fun stop() {
        val snapshot = stateMachine.getCurrentSnapshot()
        // In FAILED, STARTING, RUNNING, RECONNECTING or DEGRADED, stop always proceeds. In any
        // other state it proceeds only when started is true. For example, an IDLE channel that
        // joined a room but never started returns here without touching the engine.
        when (snapshot.state) {
            TmkTranslationChannelState.FAILED,
            TmkTranslationChannelState.STARTING,
            TmkTranslationChannelState.RUNNING,
            TmkTranslationChannelState.RECONNECTING,
            TmkTranslationChannelState.DEGRADED -> Unit
            else -> if (!started.get()) return
        }
        // started is cleared before the engine stops, so audio pushed while stopping is dropped at
        // the started check.
        started.set(false)
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(81, 2, -13, 51, 2, -90, -125, -41),
                byteArrayOf(6, 77, -95, 120, 68, -22, -52, -128)
            ),
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())
        )
        // STOPPING is published before engine stop so listeners see the request first. stop itself
        // does not set STOPPED, and destroy sets it explicitly.
        stateMachine.updateState(
            engine,
            TmkTranslationChannelState.STOPPING,
            TmkTranslationChannelStateReason.STOP_REQUESTED,
            message = StringDecryptor.stringFog.decrypt(
                byteArrayOf(0, -18, -36, 109, 84, 65, 120, -15, 16, -14, -46, 115, 26, 86, 113, -96, 22, -29, -50, 119, 95, 64),
                byteArrayOf(99, -122, -67, 3, 58, 36, 20, -47)
            )
        )
        engine?.stop()
        // Unregisters here so that a stop not followed by destroy still leaves the shared list.
        unregister()
    }

    fun pushStreamAudioData(
        data: ByteArray,
        channelCount: Int,
        extraChunk: ByteArray?
    ) {
        // Audio is dropped silently unless the channel is started and in RUNNING or DEGRADED.
        // Pushes during STARTING or RECONNECTING are lost, not buffered.
        if (!started.get()) return
        when (stateMachine.getCurrentSnapshot().state) {
            TmkTranslationChannelState.RUNNING,
            TmkTranslationChannelState.DEGRADED -> Unit

            else -> return
        }
        val now = System.currentTimeMillis()
        val lastTime = lastAudioPushTime.get()
        // Logs at most once per 2000 ms. For example, with a last log at 10000 ms, a push at 11500
        // ms is skipped and a push at 12000 ms logs and stores 12000. The compareAndSet lets only
        // one of several concurrent pushers log for the same interval.
        if (now - lastTime >= 2000L && lastAudioPushTime.compareAndSet(lastTime, now)) {
            SdkDiagnosisManager.logWorkflow(
                config.extraParams,
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-45, -47, -2, -20, 2, -121, -125, -34)),
                "input audio push size=${data.size} channels=$channelCount"
            )
        }
        // The data goes to the engine together with the channel count and the optional extra
        // chunk.
        engine?.pushAudio(data, channelCount, extraChunk)
    }

    /**
     * Same gating and throttling as the overload above, but the audio is tagged with a
     * SpeakerChannel. Both overloads share lastAudioPushTime, so together they log at most once
     * per interval.
     */
    fun pushStreamAudioData(
        data: ByteArray,
        speakerChannel: SpeakerChannel,
        extraChunk: ByteArray? = null
    ) {
        if (!started.get()) return
        when (stateMachine.getCurrentSnapshot().state) {
            TmkTranslationChannelState.RUNNING,
            TmkTranslationChannelState.DEGRADED -> Unit

            else -> return
        }
        val now = System.currentTimeMillis()
        val lastTime = lastAudioPushTime.get()
        if (now - lastTime >= 2000L && lastAudioPushTime.compareAndSet(lastTime, now)) {
            SdkDiagnosisManager.logWorkflow(
                config.extraParams,
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-122, -110, 95, 93, 14, 82, 104, 109)),
                "input audio push size=${data.size} channel=${speakerChannel.value}"
            )
        }
        // The data goes to the engine together with the speaker channel and the optional extra
        // chunk.
        engine?.pushAudio(data, speakerChannel, extraChunk)
    }

    internal fun handleSystemNetworkStatusChange(status: NetworkStatus) {
        // Every status change is logged, even when the checks below ignore it.
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(30, -40, -3, 42, 102, 34, -109, 30)),
            "system network status=${status.value}"
        )
        // Only ONLINE channels that are started react. Offline modes and idle channels keep their
        // state whatever the network does.
        if (translationMode != TranslationMode.ONLINE || !started.get()) return
        // A FAILED or STOPPED channel is not revived by network events.
        when (stateMachine.getCurrentSnapshot().state) {
            TmkTranslationChannelState.FAILED,
            TmkTranslationChannelState.STOPPED -> return

            else -> Unit
        }
        when (status) {
            // Disconnection moves the channel to RECONNECTING with a recoverable
            // NETWORK_UNAVAILABLE error, which also stops pushStreamAudioData from forwarding
            // audio.
            NetworkStatus.DISCONNECTED -> stateMachine.updateState(
                engine,
                TmkTranslationChannelState.RECONNECTING,
                TmkTranslationChannelStateReason.NETWORK_UNAVAILABLE,
                ErrorCodes.NETWORK_UNAVAILABLE,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-70, -46, 12, 89, -97, 94, -99, 44, -84, -33, 8, 66, -120, 88, -99, 55, -89, -54, 9, 76, -109, 95, -36, 32, -91, -50),
                    byteArrayOf(-55, -85, 127, 45, -6, 51, -67, 66)
                ),
                true
            )

            // A channel still starting waits for its engine to report ready.
            NetworkStatus.CONNECTED,
            NetworkStatus.RECONNECTED -> if (stateMachine.getCurrentSnapshot().state != TmkTranslationChannelState.STARTING) stateMachine.updateState(
                engine,
                TmkTranslationChannelState.RUNNING,
                TmkTranslationChannelStateReason.NETWORK_RESTORED,
                message = StringDecryptor.stringFog.decrypt(
                    byteArrayOf(57, -109, -38, 73, -10, 77, -28, 42, 47, -98, -34, 82, -31, 75, -28, 54, 47, -103, -35, 82, -31, 69, -96),
                    byteArrayOf(74, -22, -87, 61, -109, 32, -60, 68)
                ),
                isRecoverable = true
            )

            // A RECONNECTING status leaves the state unchanged. Recovery waits for a later
            // CONNECTED or RECONNECTED, which moves any state except STARTING to RUNNING,
            // including DEGRADED.
            NetworkStatus.RECONNECTING -> Unit
        }
    }

    /**
     * Single-language wrapper around updateRoomLocaleInternal that wraps each argument in a
     * one-item list.
     */
    fun updateLanguages(
        sourceLang: String,
        targetLang: String,
        callback: ActionCallback
    ): Cancelable {
        val cancelable = CancellationToken()
        // After destroy, the error is delivered through MainThreadDispatcher without checking the
        // token, so cancelling the returned Cancelable does not suppress it. updateRoomLocale uses
        // postError instead, which does check.
        if (destroyed.get()) {
            MainThreadDispatcher.runOnMain {
                val message = StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-21, 16, -112, -41, 8, -40, -83, -127, -64, 25, -126, -103, 4, -40, -92, -49, -120, 28, -108, -54, 18, -49, -82, -40, -51, 28),
                    byteArrayOf(-88, 120, -15, -71, 102, -67, -63, -95)
                )
                callback.onError(ErrorCodes.INVALID_STATE, TmkTranslationException.wrap(ErrorCodes.INVALID_STATE, message, null))
            }
            return cancelable
        }
        updateRoomLocaleInternal(listOf(sourceLang), listOf(targetLang), cancelable, callback)
        return cancelable
    }

    /**
     * Multi-locale variant. The lists are passed on unchanged, and blank entries are filtered only
     * for logging and for the success result.
     */
    fun updateRoomLocale(
        sourceLocales: List<String>,
        targetLocales: List<String>,
        callback: ActionCallback
    ): Cancelable {
        val cancelable = CancellationToken()
        // Goes through postError, so cancelling the returned token before the main thread runs
        // suppresses the error.
        if (destroyed.get()) {
            postError(
                cancelable,
                ErrorCodes.INVALID_STATE,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-80, -102, 96, 106, 77, 81, 118, 114, -101, -109, 114, 36, 65, 81, 127, 60, -45, -106, 100, 119, 87, 70, 117, 43, -106, -106),
                    byteArrayOf(-13, -14, 1, 4, 35, 52, 26, 82)
                ),
                callback
            )
            return cancelable
        }
        updateRoomLocaleInternal(sourceLocales, targetLocales, cancelable, callback)
        return cancelable
    }

    /**
     * Shared by the two public locale methods. The engine receives the raw lists and the caller's
     * token. Success goes to postRoomLocaleUpdated, which writes the first non-blank values into
     * config, and failure goes to postRoomLocaleFailed.
     */
    internal fun updateRoomLocaleInternal(
        sourceLocales: List<String>,
        targetLocales: List<String>,
        cancelable: Cancelable,
        callback: ActionCallback
    ) {
        WorkflowLogger.logStart(
            config.extraParams,
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(46, 126, 7, -125, -103, -79, 107, -75)),
            linkedMapOf(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-58, 48, -125, 70, -97, -70, -41, -71)) to
                    sourceLocales.filter { it.isNotBlank() },
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-86, -124, 44, 77, 78, 94, -113, -96, -79, -122, 63, 70, 78, 89),
                    byteArrayOf(-34, -27, 94, 42, 43, 42, -48, -52)
                ) to targetLocales.filter { it.isNotBlank() }
            )
        )
        val currentEngine = engine
        if (currentEngine != null) {
            currentEngine.updateRoomLocale(
                sourceLocales,
                targetLocales,
                cancelable,
                { postRoomLocaleUpdated(callback, sourceLocales, targetLocales) },
                { code, message -> postRoomLocaleFailed(callback, code, message.orEmpty()) }
            )
            return
        }
        // With no engine the failure callback is delivered on the main thread.
        MainThreadDispatcher.runOnMain {
            postUnsupportedLocaleUpdate(callback)
        }
    }

    /**
     * 更新翻译模式
     */
    @JvmOverloads
    fun updateTranslateMode(
        mode: TmkTranslateDeliveryMode,
        callback: ActionCallback? = null
    ): Cancelable {
        // The callback is optional. When it is null, failures are dropped and only the returned
        // token is useful.
        val cancelable = CancellationToken()
        if (destroyed.get()) {
            callback?.let {
                postError(
                    cancelable,
                    ErrorCodes.INVALID_STATE,
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(74, 73, 39, 48, -80, -124, 111, -13, 97, 64, 53, 126, -68, -124, 102, -67, 41, 69, 35, 45, -86, -109, 108, -86, 108, 69),
                        byteArrayOf(9, 33, 70, 94, -34, -31, 3, -45)
                    ),
                    it
                )
            }
            return cancelable
        }
        // Only OFFLINE mode logs the workflow start, success and failure for this method. Other
        // modes still call the engine, but without those log lines.
        val isLocal = translationMode == TranslationMode.OFFLINE
        if (isLocal) {
            WorkflowLogger.logStart(
                config.extraParams,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(85, -126, 98, -61, 36, -124, 89, -26, 66, -104, 98, -61, 57, -115, 84, -68, 83, -75, 110, -62, 46, -124, 27, -67, 70, -114, 98, -39, 47),
                    byteArrayOf(54, -22, 3, -83, 74, -31, 53, -56)
                ),
                mapOf(
                    StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-116, 18, -118, 65, 13, 49, 42, -61)) to
                        StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-60, -9, 95, -102, -111, -62, 121, 106)),
                    StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(4, -114, -114, -42, 105, 94, 115, 60)) to mode.value
                )
            )
        }
        val currentEngine = engine
        if (currentEngine != null) {
            // Both outcomes carry the same token, so cancelling it suppresses the callback through
            // postSuccess or postError.
            currentEngine.updateTranslateMode(
                mode,
                cancelable,
                { updateTranslateModeSuccess(isLocal, callback, cancelable, mode) },
                { code, msg -> updateTranslateModeFailure(isLocal, callback, cancelable, code, msg.orEmpty()) }
            )
            return cancelable
        }
        // With no engine the error is posted only when a callback was given.
        callback?.let {
            postError(
                cancelable,
                ErrorCodes.CHANNEL_CREATION_FAILED,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-41, 38, -116, 56, 32, 11, -59, -107, -32, 45, -118, 37, 39, 1, -117, -42, -12, 41, -126, 61, 43, 10),
                    byteArrayOf(-110, 72, -21, 81, 78, 110, -27, -10)
                ),
                it
            )
        }
        return cancelable
    }

    /**
     * 更新说话人
     */
    fun updateSpeaker(
        speakers: List<TmkSpeaker>,
        callback: ActionCallback
    ): Cancelable {
        // The start of the update is logged before the destroyed check, so calls after destroy
        // still produce a start log line.
        val cancelable = CancellationToken()
        WorkflowLogger.logStart(
            config.extraParams,
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
            mapOf(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()) to
                    speakers.joinToString(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())) {
                        "${it.channel.value}:${it.gender.value}"
                    }
            )
        )
        // Wraps the caller's callback so that every outcome is logged first. Error paths below
        // also go through this wrapper.
        val wrapped = object : ActionCallback {
            override fun onSuccess(result: Result) {
                WorkflowLogger.logSuccess(
                    StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(85, 72, -124, 64, -75, 42, 91, 78)),
                    config.extraParams
                )
                callback.onSuccess(result)
            }

            override fun onError(code: Int, ex: Exception) {
                WorkflowLogger.logFailure(
                    config.extraParams,
                    StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-37, 0, -70, -104, -32, 107, -30, -25)),
                    code,
                    ex.message
                )
                callback.onError(code, ex)
            }
        }
        // After destroy, INVALID_STATE is posted through the wrapper, so it is logged as a failure
        // too.
        if (destroyed.get()) {
            postError(
                cancelable,
                ErrorCodes.INVALID_STATE,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-85, -21, 18, -42, 29, -6, 30, 22, -128, -30, 0, -104, 17, -6, 23, 88, -56, -25, 22, -53, 7, -19, 29, 79, -115, -25),
                    byteArrayOf(-24, -125, 115, -72, 115, -97, 114, 54)
                ),
                wrapped
            )
            return cancelable
        }
        // ONLINE channels send the speaker update to the room, not the engine. Without a room the
        // call fails with INVALID_STATE.
        if (translationMode == TranslationMode.ONLINE) {
            val room = config.room
            if (room != null) {
                room.updateSpeaker(speakers, cancelable, wrapped)
            } else {
                postError(
                    cancelable,
                    ErrorCodes.INVALID_STATE,
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-87, -100, 106, 117, 104, 51, 126, -85, -119, -99, 107, 60, 111, 37, 126, -85, -125, -125, 115, 117, 116, 51, 58),
                        byteArrayOf(-26, -14, 6, 28, 6, 86, 94, -39)
                    ),
                    wrapped
                )
            }
            return cancelable
        }

        // Offline and mixed modes send the update to the engine's own updateSpeaker. This path
        // does not run the checks in updateSpeakerInternal.
        val currentEngine = engine
        if (currentEngine != null) {
            currentEngine.updateSpeaker(speakers, cancelable, wrapped)
            return cancelable
        }
        postError(
            cancelable,
            ErrorCodes.CHANNEL_CREATION_FAILED,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(7, 36, -5, 51, 37, 22, -82, -76, 48, 47, -3, 46, 34, 28, -32, -9, 36, 43, -11, 54, 46, 23),
                byteArrayOf(66, 74, -100, 90, 75, 115, -114, -41)
            ),
            wrapped
        )
        return cancelable
    }

    /**
     * Checks the speaker list and applies it directly on the two engines that support
     * applySpeakers. Errors are posted and respect the caller's token.
     */
    internal fun updateSpeakerInternal(
        speakers: List<TmkSpeaker>,
        cancelable: Cancelable,
        callback: ActionCallback
    ) {
        val currentEngine = engine
        if (currentEngine == null) {
            postError(
                cancelable,
                ErrorCodes.CHANNEL_CREATION_FAILED,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-11, -75, -116, 53, 103, 82, -11, 63, -62, -66, -118, 40, 96, 88, -69, 124, -42, -70, -126, 48, 108, 83),
                    byteArrayOf(-80, -37, -21, 92, 9, 55, -43, 92)
                ),
                callback
            )
            return
        }
        // 校验说话人配置，不合法时返回错误信息
        val invalidMessage: String? = when {
            // An empty list is always rejected with INVALID_CONFIGURATION.
            speakers.isEmpty() -> StringDecryptor.stringFog.decrypt(
                byteArrayOf(50, -72, -67, 57, 96, 49, -93, 102, 101, -64, -77, 127, 13, 59, -58, 32, 88, -102, -22, 105, 83, 100, -30, 114),
                byteArrayOf(-37, 39, 14, -47, -23, -125, 75, -56)
            )

            // In ONE_TO_ONE each speaker must be on a different channel. For example, two speakers
            // on the same channel give a set of size 1 against a list of size 2 and are rejected.
            // A valid list yields null here, so the single-speaker rule below is not applied.
            scenario == Scenario.ONE_TO_ONE -> if (speakers.map { it.channel }.toSet().size != speakers.size) {
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-31, -15, -27, -102, -19, 114, 50, 6, -74, -119, -21, -36, -128, 120, 87, 77, -115, -17, -66, -36, -36, 41, 93, 37, -19, -54, -37, 82, 7, -88, -69, -58, 102, 11, 58),
                    byteArrayOf(8, 110, 86, 114, 100, -64, -38, -88)
                )
            } else {
                null
            }

            // Every other scenario, null included, accepts only one speaker on LEFT. For example,
            // [LEFT] passes, while a single speaker on another channel or any two speakers are
            // rejected.
            speakers.size != 1 || speakers.first().channel != SpeakerChannel.LEFT -> StringDecryptor.stringFog.decrypt(
                byteArrayOf(67, -12, 112, -64, -80, 48, -79, -9, 16, -115, 72, -117, -17, 0, -3, -123, 50, -57, 62, -85, -117, 103, -7, -35, 65, -43, 118, -61, -78, 15, -77, -37, 12, 72, -76, 66, 108, -5, 119, 0, -50, 9, -74, 73, 111, -29, 119, -118, 57, -37, 48, -82, -72),
                byteArrayOf(-90, 104, -40, 39, 10, -113, 87, 99)
            )

            else -> null
        }
        if (invalidMessage != null) {
            postError(cancelable, ErrorCodes.INVALID_CONFIGURATION, invalidMessage, callback)
            return
        }
        // Only ChannelController and TranslationChannelEngine expose applySpeakers. Each is
        // handled by its own cast branch.
        if (currentEngine is ChannelController) {
            currentEngine.applySpeakers(speakers, cancelable, callback)
            return
        }
        if (currentEngine is TranslationChannelEngine) {
            currentEngine.applySpeakers(speakers, cancelable, callback)
            return
        }
        // Any other engine type gets ENGINE_NOT_SUPPORTED, even when the list is valid.
        postError(
            cancelable,
            ErrorCodes.ENGINE_NOT_SUPPORTED,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-119, 117, 81, 35, 41, -69, 33, -76, -81, 110, 68, 56, 34, -80, 117, -16, -91, 101, 80, 113, 34, -70, 33, -76, -71, 117, 83, 33, 35, -89, 33, -76, -91, 110, 79, 56, 34, -80, 117, -25, -70, 101, 66, 58, 41, -89, 117, -31, -70, 100, 66, 37, 41),
                byteArrayOf(-54, 0, 35, 81, 76, -43, 85, -108)
            ),
            callback
        )
    }

    /**
     * 更新在线引擎
     */
    fun updateTranslateEngine(
        onlineEngine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC,
        callback: ActionCallback
    ): Cancelable {
        // The same method name is used as the key for every log line this method writes.
        val methodName = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-32, -5, -61, 7, 85, 21, 63, 15, -4, -25, -64, 11, 15, 4, 18, 11, -4, -13, -59, 4, 30, 79, 56, 30, -10, -11, -40, 15),
            byteArrayOf(-110, -108, -84, 106, 123, 97, 77, 110)
        )
        // After destroy the failure is both logged and posted, and the engine and room are not
        // called.
        if (destroyed.get()) {
            val cancelable = CancellationToken()
            WorkflowLogger.logFailure(
                config.extraParams,
                methodName,
                ErrorCodes.INVALID_STATE,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-5, 111, 91, -62, 123, -95, 92, 41, -48, 102, 73, -116, 119, -95, 85, 103, -104, 99, 95, -33, 97, -74, 95, 112, -35, 99),
                    byteArrayOf(-72, 7, 58, -84, 21, -60, 48, 9)
                )
            )
            postError(
                cancelable,
                ErrorCodes.INVALID_STATE,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-30, -96, 4, 38, -68, -26, -100, -114, -55, -87, 22, 104, -80, -26, -107, -64, -127, -84, 0, 59, -90, -15, -97, -41, -60, -84),
                    byteArrayOf(-95, -56, 101, 72, -46, -125, -16, -82)
                ),
                callback
            )
            return cancelable
        }
        // The start log records whether the mode is ONLINE or not, together with the requested
        // engine's apiValue.
        WorkflowLogger.logStart(
            config.extraParams,
            methodName,
            mapOf(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(96, 121, 30, -77, 7, -128, -50, -62)) to
                    if (translationMode == TranslationMode.ONLINE) {
                        StringDecryptor.stringFog.decrypt(
                            byteArrayOf(112, -121, -123, 24, 10, 19),
                            byteArrayOf(31, -23, -23, 113, 100, 118, -87, -3)
                        )
                    } else {
                        StringDecryptor.stringFog.decrypt(
                            byteArrayOf(24, 84, 97, 110, -21, -54, 58),
                            byteArrayOf(119, 50, 7, 2, -126, -92, 95, -90)
                        )
                    },
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-107, -63, -125, -123, 36, -18, -102, -10)) to
                    onlineEngine.apiValue
            )
        )
        // Only ONLINE channels can switch the engine, and only through the room. The returned
        // Cancelable is the room's own.
        if (translationMode == TranslationMode.ONLINE) {
            val room = config.room
            if (room == null) {
                val cancelable = CancellationToken()
                val message = StringDecryptor.stringFog.decrypt(
                    byteArrayOf(98, 56, -119, -81, -38, -65, 17, 97, 66, 57, -120, -26, -35, -87, 17, 97, 72, 39, -112, -81, -58, -65, 85),
                    byteArrayOf(45, 86, -27, -58, -76, -38, 49, 19)
                )
                WorkflowLogger.logFailure(
                    config.extraParams,
                    methodName,
                    ErrorCodes.INVALID_STATE,
                    message
                )
                postError(cancelable, ErrorCodes.INVALID_STATE, message, callback)
                return cancelable
            }
            return room.updateTranslateEngine(onlineEngine, object : ActionCallback {
                override fun onSuccess(result: Result) {
                    // The new engine is stored in config only after the room confirms, so a failed
                    // switch leaves the old value in place.
                    config.onlineTranslateEngine = onlineEngine
                    WorkflowLogger.logSuccess(
                        methodName,
                        config.extraParams
                    )
                    callback.onSuccess(result)
                }

                override fun onError(code: Int, ex: Exception) {
                    WorkflowLogger.logFailure(
                        config.extraParams,
                        methodName,
                        code,
                        ex.message
                    )
                    callback.onError(code, ex)
                }
            })
        }
        // Offline and mixed modes always fail here with ENGINE_NOT_SUPPORTED, after logging the
        // failure.
        val cancelable = CancellationToken()
        val message = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-7, 103, -64, -14, -76, 57, -102, 90, -43, 105, -57, -16, -77, 50, -109, 90, -46, 110, -61, -19, -3, 57, -112, 14, -106, 114, -45, -18, -83, 56, -115, 14, -106, 115, -45, -16, -87, 62, -110, 31, -106, 117, -44, -1, -77, 36, -109, 27, -62, 100, -122, -5, -77, 48, -106, 20, -45, 33, -45, -18, -71, 54, -117, 31),
            byteArrayOf(-74, 1, -90, -98, -35, 87, -1, 122)
        )
        WorkflowLogger.logFailure(
            config.extraParams,
            methodName,
            ErrorCodes.ENGINE_NOT_SUPPORTED,
            message
        )
        postError(cancelable, ErrorCodes.ENGINE_NOT_SUPPORTED, message, callback)
        return cancelable
    }

    fun updateScenario(scenario: TmkRoomScenario, callback: ActionCallback): Cancelable {
        val cancelable = CancellationToken()
        // The start is logged before the destroyed check, so a call after destroy logs both a
        // start and a failure.
        WorkflowLogger.logStart(
            config.extraParams,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-44, -95, 117, -34, -113, 80, 1, 62, -56, -81, 104, -38, -50, 13, 23, 43, -62, -81, 110, -42),
                byteArrayOf(-90, -50, 26, -77, -95, 35, 98, 91)
            ),
            mapOf(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-100, 120, -56, 70, 14, 35, -125, -16)) to scenario.value)
        )
        if (destroyed.get()) {
            WorkflowLogger.logFailure(
                config.extraParams,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(15, -77, -99, -115, 75, -56, 123, 27, 19, -67, -128, -119, 10, -107, 109, 14, 25, -67, -122, -123),
                    byteArrayOf(125, -36, -14, -32, 101, -69, 24, 126)
                ),
                ErrorCodes.INVALID_STATE,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(113, 116, 83, -33, 103, 99, -14, -116, 90, 125, 65, -111, 107, 99, -5, -62, 18, 120, 87, -62, 125, 116, -15, -43, 87, 120),
                    byteArrayOf(50, 28, 50, -79, 9, 6, -98, -84)
                )
            )
            postError(
                cancelable,
                ErrorCodes.INVALID_STATE,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(61, 89, -77, 49, 99, 84, -73, 122, 22, 80, -95, 127, 111, 84, -66, 52, 94, 85, -73, 44, 121, 67, -76, 35, 27, 85),
                    byteArrayOf(126, 49, -46, 95, 13, 49, -37, 90)
                ),
                callback
            )
            return cancelable
        }
        val currentEngine = engine
        if (currentEngine != null) {
            // On success onScenarioReady stores the scenario in config and reports it. On failure
            // reportError wraps the code with RTC_OPERATION_FAILED as the backend fallback.
            currentEngine.updateScenario(
                scenario,
                cancelable,
                { onScenarioReady(scenario, callback) },
                { code, message -> reportError(callback, code, message.orEmpty()) }
            )
            return cancelable
        } else {
            // With no engine the call is logged and posted as CHANNEL_CREATION_FAILED.
            val message = StringDecryptor.stringFog.decrypt(
                byteArrayOf(-73, 36, -62, 74, 126, -14, 108, 51, -128, 47, -60, 87, 121, -8, 34, 112, -108, 43, -52, 79, 117, -13),
                byteArrayOf(-14, 74, -91, 35, 16, -105, 76, 80)
            )
            WorkflowLogger.logFailure(
                config.extraParams,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(73, 107, -56, -62, -105, -15, -51, -58, 85, 101, -43, -58, -42, -84, -37, -45, 95, 101, -45, -54),
                    byteArrayOf(59, 4, -89, -81, -71, -126, -82, -93)
                ),
                ErrorCodes.CHANNEL_CREATION_FAILED,
                message
            )
            postError(cancelable, ErrorCodes.CHANNEL_CREATION_FAILED, message, callback)
            return cancelable
        }
    }

    /**
     * Only the first call tears down. Later or concurrent calls return at once.
     */
    fun destroy() {
        if (!destroyed.compareAndSet(false, true)) {
            return
        }
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-93, -46, -11, -55, 103, -84, 124, 120),
                byteArrayOf(-12, -99, -89, -126, 33, -32, 51, 47)
            ),
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())
        )
        // 停止旧的回调分发
        listenerDispatcher?.let { dispatcher ->
            if (dispatcher.active.compareAndSet(true, false)) {
                // The old proxy is deactivated only if it is still active. Its generation is then
                // increased and its callback executor shut down, so two teardowns cannot both act
                // on it.
                dispatcher.generation.incrementAndGet()
                dispatcher.callbackExecutor?.shutdownNow()
            }
        }
        // Listeners are detached from the channel, the result handler and the engine before
        // stopping. Because the state machine reads listener through its supplier, the STOPPING
        // and STOPPED updates below no longer reach the app.
        listenerDispatcher = null
        listener = null
        resultArena?.listener = null
        engine?.callback = null
        // Unregisters before stop. stop unregisters again, and that second removal does nothing.
        unregister()
        stop()
        // release runs after stop, so the engine is stopped before its resources are freed.
        engine?.release()
        // STOPPED is forced even when stop returned early. This makes onStateChanged clear started
        // and unregister again.
        stateMachine.updateState(
            engine,
            TmkTranslationChannelState.STOPPED,
            TmkTranslationChannelStateReason.STOPPED,
            message = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(73, -10, -111, 122, -75, -89, 125, 98))
        )
        // The room's active channel is cleared only if it is this very instance, so a newer
        // channel already set on the room is kept.
        if (config.room?.activeChannel === this) {
            config.room?.activeChannel = null
        }
    }

    /**
     * Observer for every state update. STOPPED or FAILED clears started, so audio pushes stop and
     * a later start can claim the flag again, and it removes the channel from the shared list.
     */
    private fun onStateChanged(snapshot: TmkTranslationChannelStateSnapshot) {
        if (snapshot.state == TmkTranslationChannelState.STOPPED ||
            snapshot.state == TmkTranslationChannelState.FAILED
        ) {
            started.set(false)
            unregister()
        }
    }

    /**
     * Passes state machine messages to the workflow log with the level the state machine chose,
     * such as 'W'.
     */
    private fun logStateEvent(message: String, level: Char) {
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(18, -5, 17, -36, 23, 6, 123, 60)),
            message,
            level
        )
    }

    /**
     * Returns the proxy wrapper rather than the object passed to setTranslationListener, or null
     * when none is set or after destroy.
     */
    fun getTranslationListener(): TmkTranslationListener? {
        return listener
    }

    /**
     * Replaces the listener on the channel, the result handler and the engine in one step. Passing
     * null clears all of them.
     */
    fun setTranslationListener(listener: TmkTranslationListener?) {
        // 停止旧的回调分发
        listenerDispatcher?.let { dispatcher ->
            if (dispatcher.active.compareAndSet(true, false)) {
                dispatcher.generation.incrementAndGet()
                dispatcher.callbackExecutor?.shutdownNow()
            }
        }
        // The proxy is built with the configured thread for TTS audio callbacks.
        val proxy = if (listener != null) {
            TranslationListenerProxy(listener, config.ttsAudioCallbackThread)
        } else {
            null
        }
        // The same proxy instance goes to all four holders so that one later deactivation stops
        // every path.
        listenerDispatcher = proxy
        this.listener = proxy
        resultArena?.listener = proxy
        engine?.callback = proxy
    }

    /**
     * Builds a success result whose extra data holds the new mode value. It is posted through
     * postSuccess, so a cancelled token suppresses it.
     */
    private fun updateTranslateModeSuccess(
        needLog: Boolean,
        callback: ActionCallback?,
        cancelable: CancellationToken,
        mode: TmkTranslateDeliveryMode
    ) {
        // Logs success only for OFFLINE channels, matching the start log in updateTranslateMode.
        if (needLog) {
            WorkflowLogger.logSuccess(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(17, 16, 105, 41, 45, -128, 39, -113, 6, 10, 105, 41, 48, -119, 42, -43, 23, 39, 101, 40, 39, -128, 101, -44, 2, 28, 105, 51, 38),
                    byteArrayOf(114, 120, 8, 71, 67, -27, 75, -95)
                ),
                config.extraParams
            )
        }
        callback?.let {
            postSuccess(
                cancelable,
                it,
                mapOf(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-41, -84, 97, 122, 62, -115, 80, 26, -58, -127, 109, 123, 41, -124),
                        byteArrayOf(-93, -34, 0, 20, 77, -31, 49, 110)
                    ) to mode.value
                )
            )
        }
    }

    /**
     * Posts the engine's code and message through postError and logs them first for OFFLINE
     * channels only. With a null callback the failure is only logged, or dropped.
     */
    private fun updateTranslateModeFailure(
        needLog: Boolean,
        callback: ActionCallback?,
        cancelable: CancellationToken,
        code: Int,
        msg: String
    ) {
        if (needLog) {
            WorkflowLogger.logFailure(
                config.extraParams,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-25, 124, 44, -1, -118, 65, 5, -59, -16, 102, 44, -1, -105, 72, 8, -97, -31, 75, 32, -2, -128, 65, 71, -98, -12, 112, 44, -27, -127),
                    byteArrayOf(-124, 20, 77, -111, -28, 36, 105, -21)
                ),
                code,
                msg
            )
        }
        callback?.let {
            postError(cancelable, code, msg, it)
        }
    }

    /**
     * Runs when init succeeds. It attaches the result handler and the current listener to the
     * engine so that results start flowing, moves the state to IDLE, and then calls onReady on the
     * engine's callback thread.
     */
    private fun onEngineReady(onReady: () -> Unit) {
        engine?.resultArena = resultArena
        engine?.callback = listener
        engine?.setStateMachine(stateMachine)
        stateMachine.updateState(
            engine,
            TmkTranslationChannelState.IDLE,
            TmkTranslationChannelStateReason.NONE,
            message = StringDecryptor.stringFog.decrypt(
                byteArrayOf(66, -39, 24, 49, -52, -38, -21, -12, 72, -33, 16, 43, -53, -34, -21, -67, 91, -44, 29),
                byteArrayOf(33, -79, 121, 95, -94, -65, -121, -44)
            )
        )
        onReady()
    }

    /**
     * Init failures are marked not recoverable, so startChannel refuses to start from this FAILED
     * state.
     */
    private fun notifyFailure(onError: (Int, String) -> Unit, code: Int, msg: String) {
        stateMachine.updateState(
            engine,
            TmkTranslationChannelState.FAILED,
            TmkTranslationChannelStateReason.ENGINE_ERROR,
            code,
            msg,
            false
        )
        onError(code, msg)
    }

    /**
     * Stores the scenario in config only after the engine accepts it, then delivers a final result
     * whose extra data holds the scenario value on the main thread.
     */
    private fun onScenarioReady(
        scenario: TmkRoomScenario,
        callback: ActionCallback
    ) {
        config.roomScenario = scenario
        WorkflowLogger.logSuccess(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-116, -83, 55, 123, -97, -80, -79, 101, -112, -93, 42, 127, -34, -19, -89, 112, -102, -93, 44, 115),
                byteArrayOf(-2, -62, 88, 22, -79, -61, -46, 0)
            ),
            config.extraParams
        )
        MainThreadDispatcher.runOnMain {
            callback.onSuccess(
                Result.Builder()
                    .setIsLast(true)
                    .setExtraData(
                        mapOf(
                            StringDecryptor.stringFog.decrypt(
                                byteArrayOf(-64, -51, 40, 59, -106, -35, -120, -66),
                                byteArrayOf(-77, -82, 77, 85, -9, -81, -31, -47)
                            ) to scenario.value
                        )
                    )
                    .build()
            )
        }
    }

    /**
     * The log records the raw engine code, while the callback gets the errorCode carried by the
     * wrapped exception. RTC_OPERATION_FAILED is passed to wrapBackend as the fallback code.
     */
    private fun reportError(callback: ActionCallback, code: Int, msg: String) {
        val error = TmkTranslationException.wrapBackend(code, msg, ErrorCodes.RTC_OPERATION_FAILED)
        WorkflowLogger.logFailure(
            config.extraParams,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-21, -64, -62, 111, 64, 83, 65, -79, -9, -50, -33, 107, 1, 14, 87, -92, -3, -50, -39, 103),
                byteArrayOf(-103, -81, -83, 2, 110, 32, 34, -44)
            ),
            code,
            msg
        )
        MainThreadDispatcher.runOnMain {
            callback.onError(error.errorCode, error)
        }
    }

    /**
     * Stores the first non-blank locale of each list, trimmed. For example, a source list of
     * blank, then " en-US " sets sourceLang to "en-US". If a list is all blank, config keeps its
     * old value, and that old value is what the result reports as its source or target code.
     */
    private fun postRoomLocaleUpdated(
        callback: ActionCallback,
        sourceLocales: List<String>,
        targetLocales: List<String>
    ) {
        sourceLocales.firstOrNull { it.isNotBlank() }?.let {
            config.sourceLang = it.trim()
        }
        targetLocales.firstOrNull { it.isNotBlank() }?.let {
            config.targetLang = it.trim()
        }
        WorkflowLogger.logSuccess(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(33, -1, -67, -18, -65, 13, -76, 70, 50, -4, -73, -83, -28, 17, -65, 68, 39, -11),
                byteArrayOf(83, -112, -46, -125, -111, 97, -37, 37)
            ),
            config.extraParams
        )
        // The result is built on the main thread. Its extra data carries the full lists, trimmed
        // and with empty entries removed.
        MainThreadDispatcher.runOnMain {
            val builder = Result.Builder()
                .setSrcCode(config.sourceLang)
                .setDstCode(config.targetLang)
                .setIsLast(true)
            val data = mapOf(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(102, 87, 62, -81, -110, -91, -125, 42, 122, 91, 42, -79, -108, -77),
                    byteArrayOf(21, 56, 75, -35, -15, -64, -36, 70)
                ) to sourceLocales.map { it.trim() }.filter { it.isNotEmpty() },
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(11, -50, 119, 91, -81, -16, 17, 13, 16, -52, 100, 80, -81),
                    byteArrayOf(127, -81, 5, 60, -54, -124, 78, 97)
                ) to targetLocales.map { it.trim() }.filter { it.isNotEmpty() }
            )
            callback.onSuccess(builder.setExtraData(data).build())
        }
    }

    /**
     * Wraps the engine error with RTC_OPERATION_FAILED as the backend fallback and delivers it on
     * the main thread. The token is not checked, so cancelling does not suppress this error.
     */
    private fun postRoomLocaleFailed(callback: ActionCallback, code: Int, msg: String) {
        val error = TmkTranslationException.wrapBackend(code, msg, ErrorCodes.RTC_OPERATION_FAILED)
        WorkflowLogger.logFailure(
            config.extraParams,
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
            code,
            msg
        )
        MainThreadDispatcher.runOnMain {
            callback.onError(error.errorCode, error)
        }
    }

    /**
     * Invoked inside runOnMain by updateRoomLocaleInternal, so the callback is called directly
     * here without another post.
     */
    private fun postUnsupportedLocaleUpdate(callback: ActionCallback) {
        val message = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-23, 24, 116, -79, -42, -72, 8, 4, -34, 19, 114, -84, -47, -78, 70, 71, -54, 23, 122, -76, -35, -71),
            byteArrayOf(-84, 118, 19, -40, -72, -35, 40, 103)
        )
        WorkflowLogger.logFailure(
            config.extraParams,
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(6, -89, 116, -99, -83, 14, 125, -94)),
            ErrorCodes.CHANNEL_CREATION_FAILED,
            message
        )
        callback.onError(ErrorCodes.CHANNEL_CREATION_FAILED, TmkTranslationException.wrap(ErrorCodes.CHANNEL_CREATION_FAILED, message, null))
    }

    /**
     * The token is checked when the posted block runs, not when it is posted. A cancel that
     * happens before the main thread gets to it still suppresses the callback.
     */
    private fun postSuccess(
        cancelable: CancellationToken,
        callback: ActionCallback,
        data: Map<String, Any>
    ) {
        mainHandler.post {
            if (!cancelable.isCanceled()) {
                callback.onSuccess(Result.Builder().setIsLast(true).setExtraData(data).build())
            }
        }
    }

    /**
     * Wraps the code and message in a TmkTranslationException and reports the exception's
     * errorCode. Like postSuccess, it checks cancellation only at delivery time.
     */
    private fun postError(
        cancelable: Cancelable,
        code: Int,
        msg: String,
        callback: ActionCallback
    ) {
        mainHandler.post {
            if (!cancelable.isCanceled()) {
                val error = TmkTranslationException.wrap(code, msg, null)
                callback.onError(error.errorCode, error)
            }
        }
    }

    companion object {
        /**
         * Shared by all channels in the process. CopyOnWriteArrayList lets readers iterate over a
         * snapshot while channels are added or removed.
         */
        internal val channelList = CopyOnWriteArrayList<TmkTranslationChannel>()

        /**
         * Skips destroyed channels and channels already in the list. Because register posts its
         * work, a destroy that happens before the posted block runs keeps the channel out.
         */
        private fun addToChannelList(channel: TmkTranslationChannel) {
            if (!channel.destroyed.get() && !channelList.contains(channel)) {
                channelList.add(channel)
            }
        }

        /**
         * Removal matches the channel by equals, and an absent channel leaves the list unchanged.
         */
        private fun removeFromChannelList(channel: TmkTranslationChannel) {
            channelList.remove(channel)
        }
    }
}
