/*
 * Pairs an offline ASR session with its result callback and closes the session at most once.
 */
package app.hash

import co.rendania.offline.TmkOfflineSdk
import co.rendania.offlinesdk.AsrResultCallback
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

class AsrSessionHandle(
    val session: TmkOfflineSdk.AsrSession,
    val callback: AsrResultCallback
) : Closeable {
    val closed = AtomicBoolean(false)

    override fun close() {
        // Only the first caller wins compareAndSet, so later or concurrent calls skip closing.
        if (closed.compareAndSet(false, true)) {
            try {
                session.close()
            } catch (_: Exception) {
                // ignore
            }
        }
    }
}
