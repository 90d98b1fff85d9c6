/*
 * Creates a translation room on a background coroutine and reports the outcome to a
 * CreateRoomCallback on the main thread. CreateRoomCoroutine logs the request and calls the dialog
 * client. On success it installs the room in the channel registry and starts a telemetry session;
 * on failure it maps the exception to a TmkTranslationException and records it. The
 * CancellationToken is checked after installing and again on the main thread, so a cancelled
 * creation releases the room and telemetry instead of reporting success. roomRef and telemetryRef
 * hold objects that still need cleanup until onRoomReady hands them to the caller.
 */
package co.rendania.translation

import app.cancel.CancellationToken
import app.cancel.ExceptionMapper
import app.cancel.MainThreadDispatcher
import app.cancel.PendingCallbacks
import app.cancel.ChannelRequest
import app.cancel.RoomChannelKey
import app.cancel.SlotRegistry
import app.crypto2.closeRoom
import android.content.Context
import app.session.TmkLingCastTelemetryContext
import co.rendania.translation.auth.AuthStateHolder
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.AuthCallback
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.offlinesdk.OfflineModelManager
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.model.TmkTranslationRoom
import co.rendania.translation.model.TmkTranslationRoomJoinState
import app.crypto2.StringDecryptor
import dialog.RoomDialogClient
import dns.DialogLogger
import dns.DnsReport
import dns.DnsResolver2
import java.net.URI
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.secrets.KeyConfig
import session.AuthManager as DiagnosisReporter
import app.storage.MmkvStore
import app.strings.StringConstants
import app.registry.TimeoutConfig
import android.os.Build
import app.config.UrlConfig
import app.crypto2.InitAuthCallback
import app.crypto2.ChannelCreateCallbackWrapper
import dns.DiagnosisSessionLauncher
import app.crypto2.TokenAuthCallback
import app.network.NetworkStateMonitor
import app.network.NetworkStatus
import app.network.NetworkType
import app.secrets.CachedHolder
import co.rendania.translation.auth.AuthManager
import co.rendania.translation.auth.AuthRequestTask
import co.rendania.translation.auth.AuthResult
import co.rendania.translation.auth.AuthTokenManager
import co.rendania.translation.auth.AuthVerificationSummary
import co.rendania.translation.auth.HeaderProvider
import co.rendania.translation.auth.LicenseAuthManager
import co.rendania.translation.auth.UserAuthSnapshot
import co.rendania.translation.auth.licenseCheckContinuation
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.enums.Scenario
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.TmkLocaleListCallback
import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener

object TmkTranslationSDK {

    /**
     * Runs one room creation. The caller supplies the shared token, the atomic references and the
     * callback entry, and invoke carries the work from request to callback once.
     */
    private class CreateRoomCoroutine(
        private val authToken: String?,
        private val roomConfig: TmkTranslationRoomConfig,
        private val logger: DialogLogger?,
        private val entry: PendingCallbacks.CallbackEntry,
        private val channelConfig: TmkTransChannelConfig,
        private val token: CancellationToken,
        private val roomRef: AtomicReference<TmkTranslationRoom?>,
        private val telemetryRef: AtomicReference<DiagnosisReporter?>,
        private val callback: CreateRoomCallback
    ) {
        /**
         * Set when invoke starts, so the recorded duration covers the client call and the room
         * setup. For example, a start at 1000 and a success at 1350 give 350 ms.
         */
        private var startTimeMillis: Long = 0L

        suspend operator fun invoke(scope: CoroutineScope) {
            try {
                startTimeMillis = System.currentTimeMillis()
                val dialogClient = RoomDialogClient()
                // A null or blank authToken gives an empty header map, so the logged request then
                // carries no bearer header.
                val requestHeaders = authToken?.takeIf { it.isNotBlank() }?.let { token ->
                    val headerName = StringDecryptor.stringFog.decrypt(byteArrayOf(79, 80, 24, -121, -121, -64, 61, 65, 111, 81, 5, -128, -122), byteArrayOf(14, 37, 108, -17, -24, -78, 84, 59))
                    mapOf(headerName to "Bearer $token")
                } ?: emptyMap()
                val diagnosticRequest = RoomDialogClient.buildDiagnosticRequest(roomConfig)
                logger?.logDialogRequest(
                    StringDecryptor.stringFog.decrypt(byteArrayOf(62, 42, 8, 92, -8, -14, 116, 124, 57, 43, 8, 94, -7, -16), byteArrayOf(93, 66, 105, 50, -106, -105, 24, 35)),
                    StringDecryptor.stringFog.decrypt(byteArrayOf(49, -37, 47, -87), byteArrayOf(97, -108, 124, -3, 7, 38, -57, -98)),
                    diagnosticRequest.path,
                    requestHeaders,
                    diagnosticRequest.body
                )
                // runCatching turns any exception from the client into the onFailure branch below,
                // so it does not escape invoke.
                val roomResult = runCatching {
                    dialogClient.createRoomDialog(roomConfig)
                }
                roomResult.fold(
                    onSuccess = { dialogResponse ->
                        val room = TmkTranslationRoom(
                            roomId = dialogResponse.roomNo,
                            onlineRecognizeEngine = roomConfig.onlineRecognizeEngine
                        ).apply {
                            setDialogResponse(dialogResponse)
                            diagnosisExtraParams = channelConfig.extraParams
                            // The stored value wins. authToken becomes the close-room token only
                            // when that stored value is blank.
                            closeRoomAuthorizationToken = MmkvStore.getString(StringConstants.TOKEN_KEY, KeyConfig.DEFAULT_TOKEN)
                                .takeIf { it.isNotBlank() }
                                ?: authToken
                        }
                        val replaced = channelRegistry.takeChannelReplacement(token, RoomChannelKey)
                        if (replaced == null) {
                            closeUninstalledRoom(room)
                        } else {
                            releaseReplacedRuntimeResources(RoomChannelKey, replaced)
                            // Committing can still fail after the replacement was taken. In that
                            // case the room is closed as uninstalled and never reaches roomRef.
                            if (!channelRegistry.commitRoom(RoomChannelKey, room, token)) {
                                closeUninstalledRoom(room)
                            } else {
                                roomRef.set(room)
                                val duration = System.currentTimeMillis() - startTimeMillis
                                val telemetry = startNewLingCastTelemetrySession(makeRoomTelemetryContext(roomConfig))
                                telemetryRef.set(telemetry)
                                // Cancellation is checked after the room is installed and
                                // telemetry has started, so both are released and no callback is
                                // dispatched.
                                if (token.cancelled.get()) {
                                    releaseCreatedTelemetry(telemetryRef)
                                    releaseInstalledRoom(roomRef)
                                    return
                                }
                                telemetry.recordCreateDialog(
                                    costMs = duration,
                                    success = true,
                                    dialogId = dialogResponse.roomNo,
                                    message = null,
                                    code = null
                                )
                                logger?.logRoomCreated(StringDecryptor.stringFog.decrypt(byteArrayOf(13, -110, 86, 92, 30, 47, 65, -106, 10, -109, 86, 94, 31, 45), byteArrayOf(110, -6, 55, 50, 112, 74, 45, -55)), dialogResponse.roomNo, dialogResponse.apiKind.toString(), dialogResponse)
                                // The success callback runs on the main thread. onRoomReady checks
                                // cancellation again there, because the token may change between
                                // this check and that run.
                                MainThreadDispatcher.runOnMain {
                                    onRoomReady(token, roomRef, room, telemetryRef, telemetry, entry, callback)
                                }
                            }
                        }
                        return
                    },
                    onFailure = { throwable ->
                        if (channelRegistry.cancelRoomCreation(token, RoomChannelKey)) {
                            val error = ExceptionMapper.toTranslationException(
                                throwable,
                                token.cancelled.get(),
                                TimeoutConfig.timeoutMillis
                            )
                            // The mapper receives the cancelled flag and the timeout. A null
                            // result skips all recording, logging and callbacks.
                            if (error != null) {
                                val duration = System.currentTimeMillis() - startTimeMillis
                                // A new telemetry session records the failed request. It uses an
                                // empty trace id because no room number exists, and it passes the
                                // error code as httpStatus.
                                val partialTelemetry = startNewLingCastTelemetrySession(makeRoomTelemetryContext(roomConfig)).apply {
                                    recordCreateDialog(
                                        costMs = duration,
                                        success = false,
                                        dialogId = "",
                                        message = error.message,
                                        code = error.errorCode
                                    )
                                }
                                // Any telemetry still held in telemetryRef is released first. The
                                // partial session is then ended only if it is still the current
                                // one for the channel.
                                releaseCreatedTelemetry(telemetryRef)
                                endAndReleaseLingCastTelemetryIfCurrent(RoomChannelKey, partialTelemetry)
                                SdkDiagnosisManager.logWorkflow(
                                    channelConfig.extraParams,
                                    StringDecryptor.stringFog.decrypt(
                                        byteArrayOf(66, 119, -30, -40),
                                        byteArrayOf(16, 56, -83, -107, -4, 68, 57, -3)
                                    ),
                                    "ROOM_CREATE_FAIL code=${error.errorCode} message=${error.message} durationMs=$duration",
                                    'E'
                                )
                                logger?.logDialogFailure(
                                    stage = StringDecryptor.stringFog.decrypt(
                                        byteArrayOf(-79, 117, -25, 11, 110, -106, -72, 111, -74, 116, -25, 9, 111, -108),
                                        byteArrayOf(-46, 29, -122, 101, 0, -13, -44, 48)
                                    ),
                                    errorCode = error.errorCode,
                                    errorMessage = error.message
                                )
                                MainThreadDispatcher.runOnMain {
                                    dispatchFailure(entry, token, callback, error)
                                }
                            }
                        }
                    }
                )
            } finally {
                // Runs on every path, including the early returns inside fold and the failures
                // that the mapper drops.
                callbackDispatcher.release(entry)
            }
        }
    }

    private fun CreateRoomCallback.notifySuccess(room: TmkTranslationRoom) {
        onSuccess(room)
    }

    /**
     * Runs on the main thread. Success reaches the caller only if roomRef still holds this exact
     * room, so a release that already cleared it means no callback fires.
     */
    private fun onRoomReady(
        token: CancellationToken,
        roomRef: AtomicReference<TmkTranslationRoom?>,
        room: TmkTranslationRoom,
        telemetryRef: AtomicReference<DiagnosisReporter?>,
        telemetry: DiagnosisReporter,
        entry: PendingCallbacks.CallbackEntry,
        callback: CreateRoomCallback
    ) {
        if (token.cancelled.get()) {
            releaseCreatedTelemetry(telemetryRef)
            releaseInstalledRoom(roomRef)
            return
        }
        if (!roomRef.compareAndSet(room, null)) return
        // Clearing telemetryRef takes the session out of reach of the release paths. The compare
        // leaves any different session in place.
        telemetryRef.compareAndSet(telemetry, null)
        callbackDispatcher.dispatch(entry) {
            callback.notifySuccess(room)
        }
    }

    private fun CreateRoomCallback.notifyFailure(
        token: CancellationToken,
        e: TmkTranslationException
    ) {
        // Errors are suppressed once the token is cancelled, even if this failure was already
        // queued before the cancellation.
        if (!token.cancelled.get()) {
            onError(e.errorCode, e)
        }
    }

    /**
     * Routes the failure through the entry's dispatcher, the same path the success notification
     * takes.
     */
    private fun dispatchFailure(
        entry: PendingCallbacks.CallbackEntry,
        token: CancellationToken,
        callback: CreateRoomCallback,
        error: TmkTranslationException
    ) {
        callbackDispatcher.dispatch(entry) {
            callback.notifyFailure(token, error)
        }
    }

    /** Background work of the SDK object (room creation, room close). */
    private val sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Per-request slots of the channel, the room, pending creations and telemetry. */
    internal val channelRegistry = SlotRegistry()

    /** Delivers each operation's outcome to its callback at most once. */
    internal val callbackDispatcher = PendingCallbacks()

    /** Online auth token and the online/offline auth results. */
    internal val authState = AuthStateHolder()

    /** Locale lists, cached per service base URL. */
    internal val defaultLocaleRepository by lazy { LocaleListRepository() }

    private val telemetryLock = Any()

    /** Application context, set by [init]. */
    lateinit var context: Context
        private set

    internal var appId: String? = null
        private set

    internal var appSecret: String? = null
        private set

    internal var globalConfig: TmkTransGlobalConfig? = null
        private set

    /** Version of this SDK, as the build names it. */
    private const val SDK_VERSION = "1.0.0"

    /** Set once init has applied a global config; public calls before that fail with SDK_NOT_INITIALIZED. */
    @Volatile
    private var initialized = false

    /** Verifies online sign-in and the offline licence per mode; made by [init]. */
    @Volatile
    private var authManager: AuthManager? = null

    /** Reports system network changes to the channels. */
    private val networkMonitor by lazy { NetworkStateMonitor() }

    @Volatile
    private var lastNetworkStatus: NetworkStatus? = null

    /**
     * Starts the SDK with its global settings and signs in; the outcome goes to [callback] on the
     * main thread. Sign-in verifies in DEFAULT mode: online first, then the offline licence, whose
     * failure leaves the sign-in successful.
     */
    fun init(context: Context, config: TmkTransGlobalConfig, callback: AuthCallback) {
        this.context = context.applicationContext ?: context
        globalConfig = config
        appId = config.appId
        appSecret = config.appSecret
        MmkvStore.initMmkv(this.context)
        SdkDiagnosisManager.init(
            this.context,
            config.diagnosisEnabled,
            config.diagnosisConsoleEnabled,
            config.diagnosisConfig,
            getSdkVersion(),
            runCatching { this.context.packageManager.getPackageInfo(this.context.packageName, 0).versionName }.getOrNull().orEmpty(),
            config.networkEnvironment.name,
            config.diagnosisEncryptionEnabled,
            config.diagnosisPublicKey,
        )
        config.networkTimeoutSeconds?.let { TimeoutConfig.timeoutMillis = it * 1000L }
        if (!UrlConfig.applyBaseUrl(config.resolvedNetworkBaseURL)) {
            initialized = false
            val error = TmkTranslationException(
                TmkTranslationException.ErrorCodes.NETWORK_INVALID_URL,
                "Invalid network base URL: ${config.resolvedNetworkBaseURL}"
            )
            MainThreadDispatcher.runOnMain { callback.onError(error.errorCode, error) }
            return
        }
        HeaderProvider.deviceHeaders = HeaderProvider.DeviceHeaders(model = "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        CachedHolder.cached = HeaderProvider
        startNetworkMonitor()
        if (SdkDiagnosisManager.isEnabled()) sdkScope.launch { logStartupDns(config.resolvedNetworkBaseURL) }
        authManager?.reset()
        val manager = AuthManager(
            boundStage(VerifyOnlineAuthStage(this)),
            boundStage(VerifyOfflineLicenseCacheStage(this)),
            boundStage(RequestOfflineLicenseStage(this)),
            tokenProvider = { AuthTokenManager.cachedToken?.userToken },
            offlineCapabilityProvider = { LicenseAuthManager.cachedCapability() },
        )
        authManager = manager
        initialized = true
        manager.verify(TmkAuthVerifyMode.DEFAULT, null) { summary ->
            recordAuthSummary(summary)
            val failure = summary.result.exceptionOrNull()
            MainThreadDispatcher.runOnMain {
                if (failure == null) {
                    callback.onSuccess()
                } else {
                    val error = normalizeError(null, TmkTranslationException.ErrorCodes.AUTHENTICATION_FAILED, failure.message.orEmpty(), failure)
                    callback.onError(error.errorCode, error)
                }
            }
        }
    }

    fun getSdkVersion(): String = SDK_VERSION

    /**
     * Verifies the authorisation [mode] asks for (see AuthManager) and reports the summary to
     * [callback] on the main thread; returns the request id for [cancelVerifyAuth].
     */
    @JvmOverloads
    fun verifyAuth(
        mode: TmkAuthVerifyMode,
        callback: (AuthVerificationSummary) -> Unit,
        onVerifyToken: ((Boolean, String?) -> Unit)? = null,
    ): Long {
        val manager = authManager
        if (!initialized || manager == null) {
            val error = notInitialized()
            MainThreadDispatcher.runOnMain {
                callback(AuthVerificationSummary(AuthResult.Failure(error.message.orEmpty()), AuthResult.Pending, null, null, Result.failure(error)))
            }
            return 0L
        }
        return manager.verify(mode, onVerifyToken) { summary ->
            recordAuthSummary(summary)
            MainThreadDispatcher.runOnMain { callback(summary) }
        }
    }

    /** Drops a pending verification; its callback is not called. */
    fun cancelVerifyAuth(requestId: Long) {
        authManager?.cancel(requestId)
    }

    /** The token and the online/offline results of the last verification. */
    fun currentAuthSnapshot(): UserAuthSnapshot = authState.state.get()

    /** Creates a translation channel (engine, room join, start) for [config]. */
    @JvmOverloads
    fun createChannel(
        config: TmkTransChannelConfig,
        callback: CreateChannelCallback,
        options: TmkCreateChannelOptions = TmkCreateChannelOptions(),
    ): Cancelable {
        if (!initialized) {
            val error = notInitialized()
            MainThreadDispatcher.runOnMain { callback.onError(error.errorCode, error) }
            return CancellationToken()
        }
        val token = CancellationToken()
        val reporter = ChannelCreateCallbackWrapper(DialogLogger(config.extraParams), callback)
        val room = config.room
        val dialog = room?.dialogResponse()
        if (room == null || dialog == null || !room.canCreateChannel()) {
            val error = TmkTranslationException.wrap(TmkTranslationException.ErrorCodes.INVALID_CONFIGURATION, "channel config has no room with a created dialog", null)
            MainThreadDispatcher.runOnMain { reporter.onError(error.errorCode, error) }
            return token
        }
        val replaced = channelRegistry.beginChannelReplacement(token, RoomChannelKey)
        replaced.pendingChannelCreation?.cancel()
        runCatching { DiagnosisSessionLauncher.startSession(SdkDiagnosisManager, config) }
            .onFailure { SdkDiagnosisManager.d("TmkTranslationSDK", "no channel workflow folder: ${it.message}") }
        MainThreadDispatcher.runOnMain {
            replaced.channel?.destroy()
            CreateChannelTask(context, config, room, dialog, token, options.timeoutMs, channelRegistry, reporter).start()
        }
        return token
    }

    /** Fetches the online or offline locale list ([version] as the service knows it). */
    @JvmOverloads
    fun fetchLocaleList(
        source: TranslationConstants.LocaleFetchSource,
        callback: TmkLocaleListCallback,
        version: String? = null,
    ): Cancelable {
        val token = CancellationToken()
        if (!initialized) {
            val error = notInitialized()
            MainThreadDispatcher.runOnMain { callback.onError(error.errorCode, error) }
            return token
        }
        sdkScope.launch { FetchLocaleListAction(source, version, token, callback).fetch() }
        return token
    }

    /**
     * Downloads and installs the offline model packages a language pair needs in [scenario] (both
     * directions for [channelScenario] OFFLINE) from the global settings' offline model base URL;
     * progress, unzip, ready and error events go to [listener] on the main thread. Cancel the
     * returned token to stop; a later call resumes where the transfer stopped.
     */
    @JvmOverloads
    fun downloadOfflineModels(
        sourceLang: String,
        targetLang: String,
        scenario: TmkRoomScenario?,
        listener: TmkOfflineModelDownloadListener,
        channelScenario: Scenario? = null,
    ): Cancelable {
        val token = CancellationToken()
        val config = globalConfig
        if (!initialized || config == null) {
            val error = notInitialized()
            MainThreadDispatcher.runOnMain { listener.onOfflineModelError(error.errorCode, error.message.orEmpty()) }
            return token
        }
        sdkScope.launch {
            runCatching {
                val baseUrl = config.resolvedOfflineModelBaseURL.trimEnd('/') // the resolver adds "/<kind>/..."
                OfflineModelManager.download(context, baseUrl, sourceLang, targetLang, scenario, channelScenario, listener, token)
            }.onSuccess {
                MainThreadDispatcher.runOnMain { listener.onOfflineModelReady() }
            }.onFailure { e ->
                val code = if (token.isCanceled()) TmkTranslationException.ErrorCodes.REQUEST_CANCELLED else TmkTranslationException.ErrorCodes.OFFLINE_MODEL_NOT_READY
                val error = normalizeError(null, code, e.message.orEmpty(), e)
                MainThreadDispatcher.runOnMain { listener.onOfflineModelError(error.errorCode, error.message.orEmpty()) }
            }
        }
        return token
    }

    private fun notInitialized() = TmkTranslationException(
        TmkTranslationException.ErrorCodes.SDK_NOT_INITIALIZED,
        "SDK not initialized"
    )

    /** Keeps the slots a verification decided; a Pending slot leaves the held value. */
    private fun recordAuthSummary(summary: AuthVerificationSummary) {
        if (summary.onlineAuth != AuthResult.Pending) authState.updateOnlineAuth(summary.onlineAuth, summary.verifiedToken)
        if (summary.offlineAuth != AuthResult.Pending) authState.updateOfflineAuth(summary.offlineAuth, summary.offlineCapability)
    }

    /** The stage classes are function references over Any?; AuthManager takes them by their Result type. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> boundStage(stage: (Function1<Any?, Unit>) -> Any?): ((Result<T>) -> Unit) -> Unit =
        { callback -> stage(callback as (Any?) -> Unit) }

    /** Resolves the service host once at start and writes its DNS report to the diagnosis log. */
    private suspend fun logStartupDns(baseUrl: String) {
        val host = URI(baseUrl).host ?: return
        runCatching { DnsResolver2.resolve(host) }
            .onSuccess { SdkDiagnosisManager.logDiagnosisNetwork(DnsReport.buildReport(host, null, it, TimeZone.getDefault())) }
            .onFailure { SdkDiagnosisManager.logDiagnosisNetwork("DNS probe of $host failed", 'W', it) }
    }

    /** Maps the system network type onto the channels' connection status. */
    private fun startNetworkMonitor() {
        networkMonitor.listener = { type ->
            val status = when {
                type == NetworkType.UNAVAILABLE -> NetworkStatus.DISCONNECTED
                lastNetworkStatus == NetworkStatus.DISCONNECTED -> NetworkStatus.RECONNECTED
                else -> NetworkStatus.CONNECTED
            }
            lastNetworkStatus = status
            TmkTranslationChannel.channelList.forEach { it.handleSystemNetworkStatusChange(status) }
        }
        networkMonitor.start(context)
    }

    /** The service base URL of the current global settings. */
    internal fun resolvedNetworkBaseURL(): String =
        (globalConfig ?: throw TmkTranslationException(
            TmkTranslationException.ErrorCodes.SDK_NOT_INITIALIZED,
            "SDK not initialized"
        )).resolvedNetworkBaseURL

    /**
     * A TmkTranslationException passes through unchanged; anything else is wrapped under [code]
     * when it is an SDK code, else under [fallbackCode].
     */
    internal fun normalizeError(code: Int?, fallbackCode: Int, message: String, cause: Throwable): TmkTranslationException {
        if (cause is TmkTranslationException) return cause
        val errorCode = code?.takeIf { TmkTranslationException.isSdkErrorCode(it) } ?: fallbackCode
        return TmkTranslationException.wrap(errorCode, message, cause)
    }

    /** Issues the online token (AuthRequestTask caches it) under the token lock, off the caller's thread. */
    internal fun verifyOnlineAuthStage(callback: (Result<Unit>) -> Unit) {
        val account = appId.orEmpty()
        val credential = appSecret.orEmpty()
        sdkScope.launch {
            synchronized(AuthTokenManager.lock) {
                AuthRequestTask(
                    AuthTokenManager(),
                    account,
                    credential,
                    AuthTokenManager.sdkCacheVersion.get(),
                    context,
                    AuthTokenManager.onlineAuthContext,
                    TokenAuthCallback(callback)
                ).run()
            }
        }
    }

    /** Issues and applies an offline licence with the cached token. */
    internal fun requestOfflineLicenseStage(callback: (Result<Unit>) -> Unit) {
        LicenseAuthManager().initAuth(InitAuthCallback(callback))
    }

    /** Checks the stored licence: true when usable, false when none is stored. */
    internal fun verifyOfflineLicenseCacheStage(callback: (Result<Boolean>) -> Unit) {
        val generation = LicenseAuthManager.currentGeneration()
        val secret = appSecret?.trim().orEmpty()
        sdkScope.launch { LicenseAuthManager().licenseCheckContinuation(secret, callback, generation) }
    }

    /**
     * Creates a room on the service. A newer creation supersedes (cancels) a pending one; cancel
     * the returned token to drop this one.
     */
    @JvmOverloads
    fun createRoom(
        roomConfig: TmkTranslationRoomConfig,
        callback: CreateRoomCallback,
        channelConfig: TmkTransChannelConfig = TmkTransChannelConfig.Builder().build(),
    ): Cancelable {
        val token = CancellationToken()
        if (!initialized) {
            val error = notInitialized()
            MainThreadDispatcher.runOnMain { callback.onError(error.errorCode, error) }
            return token
        }
        val entry = callbackDispatcher.register()
        val roomRef = AtomicReference<TmkTranslationRoom?>(null)
        val telemetryRef = AtomicReference<DiagnosisReporter?>(null)
        channelRegistry.swapPendingRoomCreation(token, RoomChannelKey)?.cancel()
        sdkScope.launch {
            CreateRoomCoroutine(
                authState.state.get().token,
                roomConfig,
                DialogLogger(channelConfig.extraParams),
                entry,
                channelConfig,
                token,
                roomRef,
                telemetryRef,
                callback
            )(this)
        }
        return token
    }

    /**
     * Closes [room] on the service (DELETE with the room's close token) and takes it out of the
     * SDK's slot; a room already closed (by this call or by a newer room replacing it) is left alone.
     */
    fun releaseRoom(room: TmkTranslationRoom) {
        channelRegistry.releaseRoom(RoomChannelKey, room)
        if (room.joinState() != TmkTranslationRoomJoinState.CLOSED) closeUninstalledRoom(room)
    }

    /** Closes on the service a room that no slot holds any more. */
    private fun closeUninstalledRoom(room: TmkTranslationRoom) {
        room.markClosed()
        val roomNo = room.dialogResponse()?.roomNo ?: room.roomId
        val params = room.diagnosisExtraParams ?: emptyMap()
        val token = room.closeRoomAuthorizationToken
        sdkScope.launch { closeRoom(params, roomNo, token) }
    }

    /** Disposes of what a new room replaced: the pending channel creation, the channel, the room. */
    private fun releaseReplacedRuntimeResources(request: ChannelRequest, replaced: SlotRegistry.ReplacementSnapshot) {
        replaced.pendingChannelCreation?.cancel()
        replaced.channel?.destroy()
        replaced.room?.let { room ->
            if (!channelRegistry.isRoomInUseElsewhere(request, room)) closeUninstalledRoom(room)
        }
    }

    /** Takes the room out of ref and, if the slot still holds it, out of the slot, and closes it. */
    private fun releaseInstalledRoom(ref: AtomicReference<TmkTranslationRoom?>) {
        val room = ref.getAndSet(null) ?: return
        if (channelRegistry.releaseRoom(RoomChannelKey, room)) closeUninstalledRoom(room)
    }

    private fun makeRoomTelemetryContext(cfg: TmkTranslationRoomConfig): TmkLingCastTelemetryContext =
        TmkLingCastTelemetryContext(sourceLanguage = cfg.sourceLang, targetLanguage = cfg.targetLang)

    private fun newLingCastTelemetry(context: TmkLingCastTelemetryContext): DiagnosisReporter =
        DiagnosisReporter(context)

    /** Starts a telemetry session for the request's slot and ends the one it replaces. */
    private fun startNewLingCastTelemetrySession(
        context: TmkLingCastTelemetryContext,
        channelRequest: ChannelRequest = RoomChannelKey,
    ): DiagnosisReporter {
        val telemetry = newLingCastTelemetry(context)
        channelRegistry.swapTelemetry(channelRequest, telemetry, context)
            ?.takeIf { it !== telemetry }
            ?.reset()
        return telemetry
    }

    /** The slot's telemetry session, started for context when the slot has none. */
    internal fun getOrCreateLingCastTelemetry(
        context: TmkLingCastTelemetryContext,
        channelRequest: ChannelRequest = RoomChannelKey,
    ): DiagnosisReporter = synchronized(telemetryLock) {
        channelRegistry.getTelemetry(channelRequest) ?: startNewLingCastTelemetrySession(context, channelRequest)
    }

    private fun releaseCreatedTelemetry(ref: AtomicReference<DiagnosisReporter?>) {
        val telemetry = ref.getAndSet(null) ?: return
        endAndReleaseLingCastTelemetryIfCurrent(RoomChannelKey, telemetry)
    }

    /** Ends the session only if it is still the slot's current one. */
    private fun endAndReleaseLingCastTelemetryIfCurrent(request: ChannelRequest, telemetry: DiagnosisReporter) {
        if (channelRegistry.clearTelemetry(request, telemetry)) telemetry.reset()
    }
}
