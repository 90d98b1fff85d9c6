/*
 * Checks whether the calling thread owns the main looper, and schedules LogWriter's background
 * runner only when it does not.
 */
package app.crashreport

import android.os.Looper
import app.filewriter.LogWriter

internal object ThreadGuard {

    // Schedules the background runner only when called off the main thread.
    fun check() {
        val isMain = try {
            Looper.getMainLooper()?.let { Looper.myLooper() === it } ?: false
        } catch (_: Throwable) {
            // Any failure while querying Loopers counts as the main thread, so nothing is
            // scheduled.
            true
        }
        if (!isMain) {
            try {
                LogWriter.BackgroundRunner.schedule(500)
            } catch (_: Throwable) {
            }
        }
    }
}
