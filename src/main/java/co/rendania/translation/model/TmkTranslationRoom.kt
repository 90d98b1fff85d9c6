/*
 * Holds one translation room's identity and session state, and forwards a few room-level changes
 * to the backend or to the room's active channel. setDialogResponse and the mark methods move the
 * join state, which starts at LOCAL_ONLY; canCreateChannel reads that state together with the
 * stored dialog response. The deprecated update methods either hand work to activeChannel or run
 * RoomConfigUpdater on an IO coroutine, then post the result to the main thread for the
 * ActionCallback. Errors found before any request is sent are also posted, so callbacks never fire
 * inside the calling frame. Diagnostic logging happens only while diagnosisExtraParams is set.
 */
package co.rendania.translation.model

import android.os.Handler
import android.os.Looper
import app.cancel.CancellationToken
import app.cancel.MainThreadDispatcher
import app.constants.RoomConfigUpdater
import app.crypto2.StringDecryptor
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.Cancelable
import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.enums.TmkOnlineRecognizeEngine
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.listener.ActionCallback
import dns.WorkflowLogger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * As a data class, equals, hashCode, toString and copy use only roomId and onlineRecognizeEngine;
 * copy builds a new instance whose body properties start fresh (no dialog response, LOCAL_ONLY, no
 * channel).
 */
data class TmkTranslationRoom(
    var roomId: String,
    var onlineRecognizeEngine: TmkOnlineRecognizeEngine = TmkOnlineRecognizeEngine.DEFAULT,
) {
    @Transient
    internal val dialogResponseRef = AtomicReference<TmkTranslationRoomDialogResponse?>(null)

    /**
     * Returns null until setDialogResponse has stored a response.
     */
    fun dialogResponse(): TmkTranslationRoomDialogResponse? = dialogResponseRef.get()

    /**
     * Every room starts LOCAL_ONLY and only the internal setters below change it.
     */
    @Transient
    internal val joinStateRef = AtomicReference(TmkTranslationRoomJoinState.LOCAL_ONLY)

    fun joinState(): TmkTranslationRoomJoinState = joinStateRef.get()

    /**
     * While null, every WorkflowLogger call in this class is skipped, including the success and
     * failure helpers.
     */
    @Transient
    internal var diagnosisExtraParams: Map<String, Any>? = null

    /**
     * Target of the delegated locale and speaker updates. It is a plain var rather than an atomic,
     * and markClosed clears it.
     */
    @Transient
    internal var activeChannel: TmkTranslationChannel? = null

    @Transient
    internal var closeRoomAuthorizationToken: String? = null

    /**
     * Both conditions must hold. JOINED with no stored response gives false, and JOINING with a
     * response also gives false.
     */
    fun canCreateChannel(): Boolean =
        when (joinStateRef.get()) {
            TmkTranslationRoomJoinState.CREATED, TmkTranslationRoomJoinState.JOINED -> dialogResponseRef.get() != null
            else -> false
        }

    /**
     * Runs from any prior state, CLOSED included, and leaves the join state at CREATED.
     */
    internal fun setDialogResponse(dialogResponse: TmkTranslationRoomDialogResponse) {
        this.dialogResponseRef.set(dialogResponse)
        // Replacing roomId keeps the later "dialog roomNo or roomId" fallbacks pointing at the
        // same room.
        this.roomId = dialogResponse.roomNo
        this.joinStateRef.set(TmkTranslationRoomJoinState.CREATED)
    }

    /**
     * markJoining and markJoined overwrite the state without checking it, unlike markJoinFailed.
     */
    internal fun markJoining() {
        joinStateRef.set(TmkTranslationRoomJoinState.JOINING)
    }

    internal fun markJoined() {
        joinStateRef.set(TmkTranslationRoomJoinState.JOINED)
    }

    internal fun markJoinFailed() {
        // if closed -> close should win
        if (joinStateRef.get() != TmkTranslationRoomJoinState.CLOSED) {
            joinStateRef.set(TmkTranslationRoomJoinState.JOIN_FAILED)
        }
    }

    /**
     * The channel is cleared before the state changes, so deprecated updates made after closing
     * take the no-channel error path.
     */
    internal fun markClosed() {
        activeChannel = null
        joinStateRef.set(TmkTranslationRoomJoinState.CLOSED)
    }

    /**
     * Deprecated: prefer [TmkTranslationChannel.updateRoomLocale].
     */
    @Deprecated("Use TmkTranslationChannel.updateRoomLocale(...) instead.")
    fun updateRoomLocale(
        sourceLocales: List<String>,
        targetLocales: List<String>,
        callback: ActionCallback,
    ): Cancelable {
        // With no channel, a fresh token is still returned. The error is posted to the main looper
        // and delivered even if that token is canceled first, because notifyRoomError does not
        // check it.
        val channel = activeChannel ?: run {
            val cancelable = CancellationToken()
            Handler(Looper.getMainLooper()).post { notifyRoomError(callback) }
            return cancelable
        }
        val cancelable = CancellationToken()
        // The channel gets the token, so cancellation from then on is the channel's concern.
        channel.updateRoomLocaleInternal(sourceLocales, targetLocales, cancelable, callback)
        return cancelable
    }

    /**
     * Deprecated: prefer [TmkTranslationChannel.updateTranslateEngine].
     */
    @Deprecated("Use TmkTranslationChannel.updateTranslateEngine(...) instead.")
    fun updateTranslateEngine(
        engine: TmkOnlineTranslateEngine = TmkOnlineTranslateEngine.AUTOMATIC,
        callback: ActionCallback,
    ): Cancelable {
        // Created first so that every return path below hands back the same token.
        val cancelable = CancellationToken()
        diagnosisExtraParams?.let {
            WorkflowLogger.logStart(
                it,
                StringDecryptor.stringFog.decrypt(byteArrayOf(121, 85, 119, 91, -93, 17, -47, -101, 101, 73, 116, 87, -7, 0, -4, -97, 101, 93, 113, 88, -24, 75, -42, -118, 111, 91, 108, 83), byteArrayOf(11, 58, 24, 54, -115, 101, -93, -6)),
                mapOf(StringDecryptor.stringFog.decrypt(byteArrayOf(103, -120, 116, -72, -123, 93), byteArrayOf(2, -26, 19, -47, -21, 56, 19, 127)) to engine.apiValue),
            )
        }
        // A translate engine change is refused when recognition runs END_TO_END. Error 2001105 is
        // logged, then delivered on the main thread unless the token is canceled by then.
        if (onlineRecognizeEngine == TmkOnlineRecognizeEngine.END_TO_END) {
            diagnosisExtraParams?.let {
                WorkflowLogger.logFailure(
                    it,
                    StringDecryptor.stringFog.decrypt(byteArrayOf(-73, 72, 79, -112, 105, 35, -85, -47, -85, 84, 76, -100, 51, 50, -122, -43, -85, 64, 73, -109, 34, 121, -84, -64, -95, 70, 84, -104), byteArrayOf(-59, 39, 32, -3, 71, 87, -39, -80)),
                    ErrorCodes.ENGINE_NOT_SUPPORTED,
                    StringDecryptor.stringFog.decrypt(byteArrayOf(57, -126, -38, -109, -48, -106, -12, -105, 113, -52, -55, -29, -66, -75, -99, -38, 86, -106, -100, -31, -20, -62, -85, -79, 56, -67, -38, -112, -44, -89, -10, -76, 89, -49, -8, -44, -65, -103, -88, -44, 113, -72, -112, -54, -51, -64, -128, -78), byteArrayOf(-34, 41, 117, 118, 88, 38, 19, 60)),
                )
            }
            MainThreadDispatcher.runOnMain { notifyIfActive(cancelable, callback) }
            return cancelable
        }
        // The dialog response's roomNo wins over roomId. For example, with no response and roomId
        // "", roomNo is blank and error 2003002 is posted.
        val roomNo = dialogResponse()?.roomNo ?: roomId
        if (roomNo.isBlank()) {
            diagnosisExtraParams?.let {
                WorkflowLogger.logFailure(
                    it,
                    StringDecryptor.stringFog.decrypt(byteArrayOf(-64, 100, 56, 17, 9, -112, -51, 81, -36, 120, 59, 29, 83, -127, -32, 85, -36, 108, 62, 18, 66, -54, -54, 64, -42, 106, 35, 25), byteArrayOf(-78, 11, 87, 124, 39, -28, -65, 48)),
                    ErrorCodes.INVALID_STATE,
                    StringDecryptor.stringFog.decrypt(byteArrayOf(3, -76, 42, 12, -52, 33, 2, -64, 24, -88, 101, 4, -2, 63, 25, -103, 93, -5, 38, 0, -3, 33, 2, -108, 81, -82, 53, 5, -14, 59, 8, -64, 5, -87, 36, 15, -32, 35, 12, -108, 20, -5, 32, 15, -12, 38, 3, -123), byteArrayOf(113, -37, 69, 97, -109, 79, 109, -32)),
                )
            }
            // Posted to the main looper rather than called directly, so the caller has the
            // returned token before the callback can run.
            Handler(Looper.getMainLooper()).post { notifyIfActiveError(cancelable, callback) }
            return cancelable
        }
        // The backend call runs on IO; its outcome is always handed back to the main looper.
        val job = CoroutineScope(Dispatchers.IO).launch {
            val speechResp = RoomConfigUpdater.updateTranslateEngine(roomNo, engine.apiValue)
            Handler(Looper.getMainLooper()).post {
                // A cancel that lands after the request finished but before this runnable runs
                // drops the result silently: no success and no error.
                if (cancelable.isCanceled()) {
                    return@post
                }
                // Online diag
                if (speechResp.isSuccess) {
                    logOperationSuccess(
                        StringDecryptor.stringFog.decrypt(byteArrayOf(-67, -119, -24, 97, -5, -46, 16, -1, -95, -107, -21, 109, -95, -61, 61, -5, -95, -127, -18, 98, -80, -120, 23, -18, -85, -121, -13, 105), byteArrayOf(-49, -26, -121, 12, -43, -90, 98, -98))
                    )
                    // The success result is marked last and carries the engine's apiValue in its
                    // extra data.
                    callback.onSuccess(Result.Builder().setIsLast(true).setExtraData(
                        mapOf(
                            StringDecryptor.stringFog.decrypt(byteArrayOf(-108, 104, -46, 30, -25, -108, -123, -99, -123, 69, -42, 30, -13, -111, -118, -116), byteArrayOf(-32, 26, -77, 112, -108, -8, -28, -23)) to engine.apiValue
                        )
                    ).build())
                } else {
                    // Online diag
                    logOperationFailure(
                        StringDecryptor.stringFog.decrypt(byteArrayOf(68, -67, -57, -33, -84, -88, -58, 98, 88, -95, -60, -45, -10, -71, -21, 102, 88, -75, -63, -36, -25, -14, -63, 115, 82, -77, -36, -41), byteArrayOf(54, -46, -88, -78, -126, -36, -76, 3)),
                        speechResp.code,
                        speechResp.message,
                    )
                    // Wraps the server's code and message under 2003004; the callback receives the
                    // exception's own errorCode.
                    val err = TmkTranslationException.wrapBackend(
                        speechResp.code,
                        speechResp.message,
                        ErrorCodes.RTC_OPERATION_FAILED,
                    )
                    callback.onError(err.errorCode, err)
                }
            }
        }
        // The token has not been returned yet, so this is registered before any caller can cancel.
        // Canceling stops the job, and the flag check above covers a result that is already
        // posted.
        cancelable.setCancelCallback {
            job.cancel()
        }
        return cancelable
    }

    /**
     * The caller owns the token here. With no channel, the error is posted and then dropped if the
     * token is canceled by delivery time.
     */
    internal fun updateSpeaker(
        speakers: List<TmkSpeaker>,
        cancelable: Cancelable,
        callback: ActionCallback,
    ) {
        val channel = activeChannel
        if (channel == null) {
            Handler(Looper.getMainLooper()).post { notifyNoChannelIfActive(cancelable, callback) }
            return
        }
        channel.updateSpeakerInternal(speakers, cancelable, callback)
    }

    /**
     * Deprecated: prefer [TmkTranslationChannel.updateScenario].
     */
    @Deprecated("Use TmkTranslationChannel.updateScenario(...) instead.")
    fun updateScenario(
        scenario: TmkRoomScenario = TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH,
        callback: ActionCallback
    ) {
        diagnosisExtraParams?.let {
            WorkflowLogger.logStart(
                it,
                StringDecryptor.stringFog.decrypt(byteArrayOf(69, 80, 38, -128, -104, 68, 17, 46, 89, 94, 59, -124, -39, 25, 7, 59, 83, 94, 61, -120), byteArrayOf(55, 63, 73, -19, -74, 55, 114, 75)),
                mapOf(StringDecryptor.stringFog.decrypt(byteArrayOf(-42, -36, -30, -7, -52, -111, 100, 118), byteArrayOf(-91, -65, -121, -105, -83, -29, 13, 25)) to scenario.value),
            )
        }
        // Same fallback as updateTranslateEngine: dialog roomNo first, then roomId; blank ends in
        // error 2003002.
        val roomNo = dialogResponse()?.roomNo ?: roomId
        if (roomNo.isBlank()) {
            diagnosisExtraParams?.let {
                WorkflowLogger.logFailure(
                    it,
                    StringDecryptor.stringFog.decrypt(byteArrayOf(-10, 46, -77, 14, -8, 91, 5, 26, -22, 32, -82, 10, -71, 6, 19, 15, -32, 32, -88, 6), byteArrayOf(-124, 65, -36, 99, -42, 40, 102, 127)),
                    ErrorCodes.INVALID_STATE,
                    StringDecryptor.stringFog.decrypt(byteArrayOf(98, 24, 79, 93, -105, -119, 41, 83, 121, 4, 0, 85, -91, -105, 50, 10, 60, 87, 67, 81, -90, -119, 41, 7, 48, 2, 80, 84, -87, -109, 35, 83, 98, 24, 79, 93, -24, -108, 37, 22, 126, 22, 82, 89, -89), byteArrayOf(16, 119, 32, 48, -56, -25, 70, 115)),
                )
            }
            MainThreadDispatcher.runOnMain { notifyRoomNotFound(callback) }
            return
        }
        // The launched job is not kept, so nothing can stop the request once started.
        CoroutineScope(Dispatchers.IO).launch {
            val speechResp = RoomConfigUpdater.updateRoomScenario(roomNo, scenario.value)
            MainThreadDispatcher.runOnMain {
                // Unlike updateTranslateEngine, there is no cancellation check before reporting.
                if (speechResp.isSuccess) {
                    // Online diag
                    logOperationSuccess(
                        StringDecryptor.stringFog.decrypt(byteArrayOf(-112, -47, 109, -121, -34, -42, 92, 101, -116, -33, 112, -125, -97, -117, 74, 112, -122, -33, 118, -113), byteArrayOf(-30, -66, 2, -22, -16, -91, 63, 0))
                    )
                    // The success result is marked last and carries the scenario value in its
                    // extra data.
                    callback.onSuccess(Result.Builder().setIsLast(true).setExtraData(
                        mapOf(StringDecryptor.stringFog.decrypt(byteArrayOf(73, 87, 48, -90, 61, -126, -50, -101), byteArrayOf(58, 52, 85, -56, 92, -16, -89, -12)) to scenario.value)
                    ).build())
                } else {
                    // Online diag
                    logOperationFailure(
                        StringDecryptor.stringFog.decrypt(byteArrayOf(118, -14, -19, 33, -121, -60, -6, 54, 106, -4, -16, 37, -58, -103, -20, 35, 96, -4, -10, 41), byteArrayOf(4, -99, -126, 76, -87, -73, -103, 83)),
                        speechResp.code,
                        speechResp.message,
                    )
                    val err = TmkTranslationException.wrapBackend(
                        speechResp.code,
                        speechResp.message,
                        ErrorCodes.RTC_OPERATION_FAILED,
                    )
                    callback.onError(err.errorCode, err)
                }
            }
        }
    }

    /**
     * logEvent takes the operation first and the params second, the reverse of logError.
     */
    private fun logOperationSuccess(operation: String) {
        diagnosisExtraParams?.let {
            WorkflowLogger.logSuccess(operation, it)
        }
    }

    /**
     * Forwards the backend code and message unchanged; nothing is logged while
     * diagnosisExtraParams is null.
     */
    private fun logOperationFailure(operation: String, code: Int, message: String) {
        diagnosisExtraParams?.let {
            WorkflowLogger.logFailure(it, operation, code, message)
        }
    }

    /**
     * Reports error 2003002 with no cancellation check; only the no-channel path of
     * updateRoomLocale uses it.
     */
    private fun notifyRoomError(callback: ActionCallback) {
        val err = TmkTranslationException.wrap(
            ErrorCodes.INVALID_STATE,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-55, -114, 53, 17, 50, -66, 76, -75, -69, -113, 53, 92, 115, -75, 89, -81, -19, -124, 122, 19, 124, -70, 68, -88, -2, -63, 57, 20, 115, -72, 67, -93, -9), byteArrayOf(-101, -31, 90, 124, 18, -42, 45, -58)),
            null,
        )
        callback.onError(err.errorCode, err)
    }

    /**
     * Returns early when the token's canceled flag is set. Otherwise it reports 2001105, passing
     * the constant itself rather than the exception's errorCode.
     */
    private fun notifyIfActive(cancelable: CancellationToken, callback: ActionCallback) {
        if (cancelable.isCanceled()) {
            return
        }
        val err = TmkTranslationException.wrap(
            ErrorCodes.ENGINE_NOT_SUPPORTED,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-13, 65, -54, -66, -14, 24, -114, 73, -69, 15, -39, -50, -100, 59, -25, 4, -100, 85, -116, -52, -50, 76, -47, 111, -14, 126, -54, -67, -10, 41, -116, 106, -109, 12, -24, -7, -99, 23, -46, 10, -69, 123, -128, -25, -17, 78, -6, 108), byteArrayOf(20, -22, 101, 91, 122, -88, 105, -30)),
            null,
        )
        callback.onError(ErrorCodes.ENGINE_NOT_SUPPORTED, err)
    }

    /**
     * Has no token to consult, so the 2003002 error is always delivered.
     */
    private fun notifyRoomNotFound(callback: ActionCallback) {
        val err = TmkTranslationException.wrap(
            ErrorCodes.INVALID_STATE,
            StringDecryptor.stringFog.decrypt(byteArrayOf(30, -128, -12, 28, 120, 46, 122, -97, 5, -100, -69, 20, 74, 48, 97, -58, 64, -49, -8, 16, 73, 46, 122, -53, 76, -102, -21, 21, 70, 52, 112, -97, 30, -128, -12, 28, 7, 51, 118, -38, 2, -114, -23, 24, 72), byteArrayOf(108, -17, -101, 113, 39, 64, 21, -65)),
            null,
        )
        callback.onError(err.errorCode, err)
    }

    /**
     * Reports the 2003002 error only when the token is not canceled, reading Cancelable.isCanceled
     * rather than CancellationToken.canceled.
     */
    private fun notifyNoChannelIfActive(cancelable: Cancelable, callback: ActionCallback) {
        if (cancelable.isCanceled) {
            return
        }
        val err = TmkTranslationException.wrap(
            ErrorCodes.INVALID_STATE,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-115, -47, -125, 8, 30, 77, -35, 91, -1, -48, -125, 69, 95, 70, -56, 65, -87, -37, -52, 10, 80, 73, -43, 70, -70, -98, -113, 13, 95, 75, -46, 77, -77), byteArrayOf(-33, -66, -20, 101, 62, 37, -68, 40)),
            null,
        )
        callback.onError(err.errorCode, err)
    }

    /**
     * Same guard as notifyIfActive, but reports 2003002 through the exception's errorCode; the
     * blank-roomNo path of updateTranslateEngine uses it.
     */
    private fun notifyIfActiveError(cancelable: CancellationToken, callback: ActionCallback) {
        if (cancelable.isCanceled()) {
            return
        }
        val err = TmkTranslationException.wrap(
            ErrorCodes.INVALID_STATE,
            StringDecryptor.stringFog.decrypt(byteArrayOf(-114, 67, -65, -19, 100, 65, -68, -23, -107, 95, -16, -27, 86, 95, -89, -80, -48, 12, -77, -31, 85, 65, -68, -67, -36, 89, -96, -28, 90, 91, -74, -23, -120, 94, -79, -18, 72, 67, -78, -67, -103, 12, -75, -18, 92, 70, -67, -84), byteArrayOf(-4, 44, -48, -128, 59, 47, -45, -55)),
            null,
        )
        callback.onError(err.errorCode, err)
    }
}
