/*
 * Suspends until both session deferreds complete, returning their values as a list.
 */
package app.diagnosis2

import kotlinx.coroutines.awaitAll

internal class AwaitBothSuspend(
    private val session: AudioSink
) {
    suspend operator fun invoke() = awaitAll(
        session.loginDeferred,
        session.completion
    )
}
