/*
 * Defines the shared base for translation channel engines, which subclasses complete with init,
 * start, stop, release and audio input. Runtime state changes go to an optional
 * ChannelStateMachine, so setStateMachine must attach one first, or updates are silently
 * dropped and snapshots fall back to IDLE/NONE. Optional operations (joining a room, changing
 * locale, scenario, delivery mode or speakers) fail by default with error code 2001105, and
 * engines that support them override these methods. The companion helpers gate callbacks on a
 * Cancelable and post them to the main looper.
 */
package co.rendania.translation.core

import android.content.Context
import android.os.Handler
import android.os.Looper

import app.crypto2.StringDecryptor

import app.translation.channel.ChannelOperation
import app.translation.channel.ChannelStateMachine
import app.translation.channel.CompletionListener

import app.cancel.CancellationToken

import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.Cancelable
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.enums.EngineType
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.enums.TmkTranslateDeliveryMode
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import co.rendania.translation.model.TmkTranslationRoomDialogResponse

abstract class AbstractChannelEngine {
    var callback: TmkTranslationListener? = null
    private var stateMachine: ChannelStateMachine? = null

    /**
     * Reports this engine as the source of the change. It does nothing when no dispatcher is
     * attached, and by default the change has no code, an empty message and is treated as
     * recoverable.
     */
    fun updateRuntimeState(
        state: TmkTranslationChannelState,
        reason: TmkTranslationChannelStateReason,
        code: Int? = null,
        message: String = "",
        recoverable: Boolean = true,
    ) {
        stateMachine?.updateState(this, state, reason, code, message, recoverable)
    }

    /**
     * Uses the dispatcher's snapshot, or builds a new IDLE/NONE snapshot whenever no dispatcher is
     * attached or it returns null.
     */
    open fun currentRuntimeState(): TmkTranslationChannelStateSnapshot =
        stateMachine?.getCurrentSnapshot() ?: TmkTranslationChannelStateSnapshot(
            state = TmkTranslationChannelState.IDLE,
            reason = TmkTranslationChannelStateReason.NONE,
        )

    /**
     * Passing null detaches the dispatcher, after which state updates are ignored and snapshots
     * report IDLE/NONE.
     */
    internal fun setStateMachine(dispatcher: ChannelStateMachine?) {
        stateMachine = dispatcher
    }

    abstract fun getType(): EngineType

    abstract fun init(context: Context, channelConfig: TmkTransChannelConfig, success:()->Unit, fail:(code: Int, err: String?)->Unit)

    /**
     * By default this reports error 2001105 synchronously on the caller's thread and returns a new
     * CancellationToken, so cancelling the result has no effect on anything.
     */
    internal open fun joinRoom(dialogResponse: TmkTranslationRoomDialogResponse, callback: CompletionListener): Cancelable {
        callback.onError(
            ErrorCodes.ENGINE_NOT_SUPPORTED,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    -112, -88, -119, 21, 7, 61, -55, 117, -74, -77,
                    -100, 14, 12, 54, -99, 49, -68, -72, -120, 71,
                    12, 60, -55, 117, -96, -88, -117, 23, 13, 33,
                    -55, 117, -93, -81, -98, 23, 3, 33, -40, 49,
                    -13, -81, -108, 8, 15, 115, -41, 58, -70, -77,
                ),
                byteArrayOf(-45, -35, -5, 103, 98, 83, -67, 85),
            ),
        )
        return CancellationToken()
    }

    companion object {
        /**
         * Cancellation is checked only once, before the action starts, so cancelling while the
         * action runs does not interrupt it.
         */
        protected fun runIfNotCanceled(cancelled: Cancelable, action: () -> Unit) {
            if (cancelled.isCanceled) return
            action()
        }

        fun runOnMainThread(cancelled: Cancelable, action: () -> Unit) {
            // Creates a new main-looper Handler on every call. Cancellation is checked when the
            // posted block runs rather than when it is posted, so a cancel in between suppresses
            // the action.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post { runIfNotCanceled(cancelled, action) }
        }

        /**
         * Wraps code 2001105 and a decrypted message, with a null cause, in a
         * TmkTranslationException and passes the exception's own errorCode along with it.
         */
        protected fun notifyCallbackError(callback: ActionCallback) {
            val error = TmkTranslationException.wrap(
                ErrorCodes.ENGINE_NOT_SUPPORTED,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        -19, 89, -40, -94, 77, -85, -88, -96, -53, 66,
                        -51, -71, 70, -96, -4, -28, -63, 73, -39, -16,
                        70, -86, -88, -96, -35, 89, -38, -96, 71, -73,
                        -88, -96, -35, 92, -49, -79, 67, -96, -82, -96,
                        -37, 92, -50, -79, 92, -96,
                    ),
                    byteArrayOf(-82, 44, -86, -48, 40, -59, -36, -128),
                ),
                null,
            )
            callback.onError(error.errorCode, error)
        }
    }
    var resultArena: ChannelOperation? = null
    abstract fun start()

    /**
     * Runs the abstract start() first and signals success only afterwards. If start() throws,
     * onSuccess is never called and the exception reaches the caller.
     */
    internal open fun start(callback: CompletionListener?) {
        start()
        callback?.onSuccess()
    }
    abstract fun stop()
    abstract fun release()

    /**
     * By default the speaker channel is ignored and the audio is forwarded as one channel, so only
     * engines that override this can tell speakers apart.
     */
    open fun pushAudio(data: ByteArray, speakerChannel: SpeakerChannel, extraChunk: ByteArray?) {
        pushAudio(data, 1, extraChunk)
    }

    abstract fun pushAudio(data: ByteArray, channelCount: Int, extraChunk: ByteArray?)

    /**
     * By default this fails synchronously with 2001105. Success is never called, and the cancel
     * flag is not consulted.
     */
    open fun updateRoomLocale(sourceLangs: List<String>, targetLangs: List<String>, cancelled: Cancelable, success:()->Unit, fail:(code: Int, err: String?)->Unit) {
        fail(
            ErrorCodes.ENGINE_NOT_SUPPORTED,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    32, -63, -18, -115, 33, -85, -59, 8, 19, -62,
                    -28, -64, 116, -73, -50, 10, 6, -53, -95, -119,
                    114, -25, -59, 5, 30, -41, -95, -109, 116, -73,
                    -38, 4, 0, -38, -28, -124, 33, -91, -45, 75,
                    29, -64, -19, -119, 111, -94, -118, 14, 28, -55,
                    -24, -114, 100, -76,
                ),
                byteArrayOf(114, -82, -127, -32, 1, -57, -86, 107),
            ),
        )
    }

    /**
     * Like the locale default, this fails at once with 2001105, ignores cancellation and never
     * calls success.
     */
    open fun updateScenario(scenario: TmkRoomScenario, cancelled: Cancelable, success: () -> Unit, fail: (code: Int, err: String?) -> Unit) {
        fail(
            ErrorCodes.ENGINE_NOT_SUPPORTED,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    -3, 61, -128, 108, 11, 38, 17, -23, -114, 43,
                    -107, 102, 11, 32, 29, -90, -57, 45, -59, 108,
                    5, 32, 88, -11, -37, 46, -107, 109, 24, 32,
                    29, -30, -114, 60, -100, 34, 9, 33, 10, -12,
                    -53, 48, -111, 34, 15, 58, 31, -17, -64, 59,
                ),
                byteArrayOf(-82, 94, -27, 2, 106, 84, 120, -122),
            ),
        )
    }

    /**
     * Fails synchronously with 2001105, so callers of an engine that does not override this always
     * get the fail path.
     */
    open fun updateTranslateMode(mode: TmkTranslateDeliveryMode, cancelled: Cancelable, success: () -> Unit, fail: (code: Int, err: String?) -> Unit) {
        fail(
            ErrorCodes.ENGINE_NOT_SUPPORTED,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    4, 87, 120, 69, 99, 53, -34, -68, 53, 5,
                    116, 68, 116, 60, -97, -67, 32, 65, 120, 95,
                    117, 121, -42, -69, 112, 75, 118, 95, 48, 42,
                    -54, -72, 32, 74, 107, 95, 117, 61, -97, -86,
                    41, 5, 122, 94, 98, 43, -38, -90, 36, 5,
                    124, 69, 119, 48, -47, -83,
                ),
                byteArrayOf(80, 37, 25, 43, 16, 89, -65, -56),
            ),
        )
    }

    /**
     * Unlike the other defaults, this error is posted to the main thread and is dropped if the
     * operation is cancelled before it runs.
     */
    open fun updateSpeaker(speakers: List<TmkSpeaker>, cancelled: Cancelable, callback: ActionCallback) {
        runOnMainThread(cancelled) { notifyCallbackError(callback) }
    }
}
