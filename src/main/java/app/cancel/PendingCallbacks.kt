/*
 * Keeps the callback entries of SDK operations that are still in flight. An operation registers
 * an entry when it starts and releases it when its worker ends; its outcome goes to the caller's
 * callback through dispatch, which delivers at most once per entry, whichever thread and order the
 * success, failure and release paths run in.
 */
package app.cancel

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal class PendingCallbacks {
    class CallbackEntry {
        internal val delivered = AtomicBoolean(false)
    }

    private val pending = ConcurrentHashMap.newKeySet<CallbackEntry>()

    /** Starts tracking a new operation and returns its entry. */
    fun register(): CallbackEntry = CallbackEntry().also { pending.add(it) }

    /** Runs block only for the first dispatch of this entry; later ones are dropped. */
    fun dispatch(entry: CallbackEntry, block: () -> Unit) {
        if (entry.delivered.compareAndSet(false, true)) block()
    }

    /** The operation's worker has ended; the entry is no longer tracked. */
    fun release(entry: CallbackEntry) {
        pending.remove(entry)
    }
}
