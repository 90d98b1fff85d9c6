/*
 * Suspending callable that reruns config.retrySetup for the stored attempt without a channel
 * token.
 */
package app.diagnosis2

import kotlinx.coroutines.CoroutineScope

class RetryLambda(
    private val config: AudioSink,
    private val attempt: Int,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        config.retrySetup(attempt, null)
    }
}
