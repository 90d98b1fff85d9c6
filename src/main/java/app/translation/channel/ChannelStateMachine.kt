/*
 * Holds one current channel snapshot behind a lock and decides, per update, whether a new state
 * replaces it. Accepted updates reach the snapshot callback and the logger on the caller's thread.
 * The listener is reached later on the main looper, and only if the snapshot is still the stored
 * one when delivery runs. Callers can push updates from any thread, but the listener is only ever
 * called on the main thread.
 */
package app.translation.channel

import android.os.Handler
import android.os.Looper
import app.crypto2.StringDecryptor
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot

/**
 * Own emitted channel state and dispatch listener callbacks on the main thread.
 *
 * General Flow:
 * State changes are compared against the previous snapshot. Duplicate transitions
 * are ignored, stale preparation states are filtered, and accepted snapshots are
 * dispatched to the SDK listener through `snapshotCallback` and the platform
 * listener on the Android main looper.
 *
 * Code Flow:
 * 1. `updateState` locks the state comparison path and either ignores the update
 *    or stores the new `TmkTranslationChannelStateSnapshot`.
 * 2. Accepted snapshots are delivered to `snapshotCallback` and logged.
 * 3. Optional main-thread dispatch verifies that the snapshot is still current
 *    before invoking `TmkTranslationListener.onStateChanged`.
 */
internal class ChannelStateMachine(
    private val listenerProvider: () -> TmkTranslationListener?,
    private val logger: (String, Char) -> Unit,
    private val snapshotCallback: (TmkTranslationChannelStateSnapshot) -> Unit = {},
) {
    // Guards every read and write of currentSnapshot, so the compare-and-store in updateState is
    // atomic across threads and matches what isCurrentSnapshot sees.
    private val lock = Any()
    // Bound to the main looper at construction, so posted deliveries always run on the main thread
    // whatever thread built this object.
    private val mainHandler = Handler(Looper.getMainLooper())

    // Starts as IDLE with reason NONE and a fixed message, so the first update that differs in any
    // field is accepted.
    private var currentSnapshot: TmkTranslationChannelStateSnapshot =
        TmkTranslationChannelStateSnapshot(
            state = TmkTranslationChannelState.IDLE,
            reason = TmkTranslationChannelStateReason.NONE,
            message = StringDecryptor.stringFog.decrypt(byteArrayOf(0x1f, 0x17, 0xbb.toByte(), 0x2d, 0xd4.toByte(), 0x64, 0xdc.toByte(), 0xf9.toByte(), 0x15, 0x1b, 0xb6.toByte(), 0x26), byteArrayOf(0x7c, 0x7f, 0xda.toByte(), 0x43, 0xba.toByte(), 0x01, 0xb0.toByte(), 0xd9.toByte())),
        )

    /**
     * Update the emitted state snapshot.
     *
     * General Flow:
     * 1. Build the candidate snapshot and reject duplicate or stale transitions.
     * 2. Publish accepted snapshots through the configured snapshot callback and logs.
     * 3. Optionally dispatch the snapshot to the platform listener on the main thread.
     */
    fun updateState(
        engine: AbstractChannelEngine?,
        state: TmkTranslationChannelState,
        reason: TmkTranslationChannelStateReason,
        code: Int? = null,
        message: String,
        isRecoverable: Boolean = true,
        notifyListener: Boolean = true,
    ): TmkTranslationChannelStateSnapshot {
        // Built before taking the lock and returned in every case, so the return value alone does
        // not show whether the snapshot was stored.
        val snapshot = TmkTranslationChannelStateSnapshot(
            state = state,
            reason = reason,
            code = code,
            message = message,
            isRecoverable = isRecoverable,
        )
        // Branches are tested in order and the first match wins; only the final else stores the
        // candidate. For example, with RUNNING/STARTED already stored, a new RUNNING/STARTED with
        // a different message passes the first check but is dropped by the second.
        val shouldUpdate = synchronized(lock) {
            val previous = currentSnapshot
            if (
                previous.state == state &&
                previous.reason == reason &&
                previous.code == code &&
                previous.message == message &&
                previous.isRecoverable == isRecoverable
            ) {
                // An exact match on all five fields is dropped without logging.
                false
            } else if (
                previous.state == TmkTranslationChannelState.RUNNING &&
                state == TmkTranslationChannelState.RUNNING &&
                previous.reason == TmkTranslationChannelStateReason.STARTED &&
                reason == TmkTranslationChannelStateReason.STARTED
            ) {
                logger(
                    "ignore duplicate running state reason=${reason.rawValue} message=$message",
                    'W',
                )
                // A repeated RUNNING/STARTED is rejected even when its code, message or
                // recoverable flag differs.
                false
            } else if (
                previous.state == TmkTranslationChannelState.IDLE &&
                previous.reason == TmkTranslationChannelStateReason.NONE &&
                previous.message == StringDecryptor.stringFog.decrypt(byteArrayOf(0x8f.toByte(), 0x97.toByte(), 0x15, 0xda.toByte(), 0x64, 0x5b, 0x06, 0xbb.toByte(), 0x86.toByte(), 0x90.toByte(), 0x1d, 0xda.toByte(), 0x6f, 0x5a), byteArrayOf(0xec.toByte(), 0xff.toByte(), 0x74, 0xb4.toByte(), 0x0a, 0x3e, 0x6a, 0x9b.toByte())) &&
                state == TmkTranslationChannelState.STARTING &&
                (reason == TmkTranslationChannelStateReason.RTC_CONNECTING ||
                    reason == TmkTranslationChannelStateReason.RTC_CONNECTED)
            ) {
                // Applies only when the stored snapshot is IDLE/NONE with one specific fixed
                // message and the new state is STARTING with RTC_CONNECTING or RTC_CONNECTED; any
                // other reason for STARTING falls through.
                logger(
                    "ignore stale prepared join state=${state.rawValue} reason=${reason.rawValue} after joined message=$message",
                    'W',
                )
                false
            } else if (
                (
                    previous.state == TmkTranslationChannelState.RUNNING ||
                        previous.state == TmkTranslationChannelState.RECONNECTING ||
                        previous.state == TmkTranslationChannelState.DEGRADED
                    ) &&
                state == TmkTranslationChannelState.STARTING
            ) {
                // Once RUNNING, RECONNECTING or DEGRADED is stored, any STARTING is dropped
                // whatever its reason; moves such as RUNNING to FAILED or to IDLE reach the else
                // branch.
                logger(
                    "ignore stale state=${state.rawValue} reason=${reason.rawValue} after active state=${previous.state.rawValue} message=$message",
                    'W',
                )
                false
            } else {
                // The only write to currentSnapshot.
                currentSnapshot = snapshot
                true
            }
        }
        // A rejected update triggers no callback, log of the new state, or listener dispatch.
        if (!shouldUpdate) {
            return snapshot
        }
        // Runs on the caller's thread after the lock is released, before any listener delivery.
        snapshotCallback(snapshot)
        // FAILED states log at level 'E'; every other accepted state logs at 'I'.
        logger(
            "state=${state.rawValue} reason=${reason.rawValue} code=$code recoverable=$isRecoverable message=$message",
            if (state == TmkTranslationChannelState.FAILED) 'E' else 'I',
        )
        // With notifyListener false, the snapshot is still stored and the callback still runs, but
        // the listener never receives this state.
        if (notifyListener) {
            dispatchToMain(engine, snapshot)
        }
        return snapshot
    }

    /**
     * Read the latest emitted snapshot.
     *
     * General Flow:
     * The current snapshot is read under the state-machine lock.
     */
    fun getCurrentSnapshot(): TmkTranslationChannelStateSnapshot = synchronized(lock) { currentSnapshot }

    /**
     * Dispatch a snapshot to the Android platform listener.
     *
     * General Flow:
     * 1. Run the delivery directly when the caller is on the main looper, else post it.
     * 2. On delivery, log and drop the snapshot when it is no longer current; otherwise
     *    invoke `onStateChanged` on the listener, if there is one.
     */
    private fun dispatchToMain(
        engine: AbstractChannelEngine?,
        snapshot: TmkTranslationChannelStateSnapshot,
    ) {
        // The check runs at delivery time, not at post time. If RECONNECTING is posted from a
        // background thread and RUNNING is stored before the main loop runs it, RECONNECTING is
        // dropped and only RUNNING reaches the listener.
        val deliver = Runnable {
            if (!isCurrentSnapshot(snapshot)) {
                logger(
                    "ignore stale dispatch state=${snapshot.state.rawValue} reason=${snapshot.reason.rawValue} message=${snapshot.message}",
                    'W',
                )
                return@Runnable
            }
            // The provider is queried at delivery time, so a listener changed after posting is
            // honoured. A null listener means nothing is called.
            listenerProvider()?.onStateChanged(engine, snapshot)
        }
        // On the main thread, delivery runs synchronously before updateState returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run()
        } else {
            mainHandler.post(deliver)
        }
    }

    /**
     * Check whether a snapshot is still the current emitted state.
     *
     * General Flow:
     * 1. Acquire the state-machine lock.
     * 2. Compare the queued snapshot by identity with `currentSnapshot`.
     */
    private fun isCurrentSnapshot(snapshot: TmkTranslationChannelStateSnapshot): Boolean =
        synchronized(lock) {
            // Compares by identity, not by equality. After A, B and then a new A' equal in content
            // to A, a still-pending dispatch of A is dropped because A' is a different object.
            currentSnapshot === snapshot
        }
}
