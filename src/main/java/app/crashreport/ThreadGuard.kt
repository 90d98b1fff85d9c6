/*
 * Checks whether the calling thread owns the main looper, and waits up to 500 ms for LogWriter's
 * queued writes only when it does not.
 */
package app.crashreport

import android.os.Looper
import app.filewriter.LogWriter

internal object ThreadGuard {

    // Flushes LogWriter's queue only when called off the main thread.
    fun check() {
        val isMain = try {
            Looper.getMainLooper()?.let { Looper.myLooper() === it } ?: false
        } catch (_: Throwable) {
            // Any failure while querying Loopers counts as the main thread, so nothing is
            // flushed.
            true
        }
        if (!isMain) {
            try {
                LogWriter.writer.awaitFlush(500)
            } catch (_: Throwable) {
            }
        }
    }
}
