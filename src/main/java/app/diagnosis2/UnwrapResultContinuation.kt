/*
 * Suspends on session.awaitResult and returns its Result unchanged.
 */
package app.diagnosis2

internal class UnwrapResultContinuation(
    private val session: AudioSink
) {
    suspend operator fun invoke(): Result<Any?> = session.awaitResult()
}
