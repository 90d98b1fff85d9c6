/*
 * Suspending call that forwards both lists to session.sendBatch and returns its result.
 */
package app.diagnosis2

internal class BatchSendContinuation(
    private val session: AudioSink
) {
    suspend operator fun invoke(channels: List<*>, messages: List<*>): Any? =
        session.sendBatch(channels, messages)
}
