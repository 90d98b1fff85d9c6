/*
 * Coroutine body the error path of DiagnosisCallback builds for the sink, its channel token and
 * the attempt number: the old RTM client could not log out, so it is dropped and the setup is
 * tried again for the attempt.
 */
package app.diagnosis2

import app.net.ChannelToken

class UploadCoroutine(
    private val session: AudioSink,
    private val token: ChannelToken?,
    private val attempt: Int,
) {
    suspend operator fun invoke() {
        session.retrySetup(attempt, token)
    }
}
