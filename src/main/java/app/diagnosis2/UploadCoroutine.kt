/*
 * Coroutine body the error path of DiagnosisCallback builds for the sink, its channel token and
 * the attempt number.
 */
package app.diagnosis2

import app.net.ChannelToken

class UploadCoroutine(
    private val config: AudioSink,
    private val token: ChannelToken?,
    private val attempt: Int,
) {
    suspend operator fun invoke() {
        TODO("#5: follow-up of a failed RTM step for this attempt")
    }
}
