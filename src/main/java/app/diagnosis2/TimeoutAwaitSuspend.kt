/*
 * Wraps AwaitBothSuspend so callers get a Result instead of an exception.
 */
package app.diagnosis2

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

internal class TimeoutAwaitSuspend(
    private val session: AudioSink
) {
    // Waits up to 15 s for both deferreds; any exception becomes a failed Result, unless the
    // caller itself was cancelled, which is passed on.
    suspend operator fun invoke(): Result<Unit> = try {
        // On expiry this throws TimeoutCancellationException, an Exception subtype, which becomes
        // the failure.
        withTimeout(15000L) {
            AwaitBothSuspend(session).invoke()
        }
        Result.success(Unit)
    } catch (e: Exception) {
        currentCoroutineContext().ensureActive()
        Result.failure(e)
    }
}
