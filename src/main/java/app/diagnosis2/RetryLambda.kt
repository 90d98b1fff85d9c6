/*
 * Suspending callable that reruns session.retrySetup for the stored attempt without a channel
 * token.
 */
package app.diagnosis2

import kotlinx.coroutines.CoroutineScope

class RetryLambda(
    private val session: AudioSink,
    private val attempt: Int,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        session.retrySetup(attempt, null)
    }
}
