/*
 * Starts PlaybackPuller with a frame source that reads from the AudioSink engine manager's RTC
 * engine, passing the stored audio format, buffer size and timeout (the pull interval, in ms).
 */
package app.diagnosis2

import app.audio.PlaybackPuller
import kotlinx.coroutines.CoroutineScope

class PlaybackFrameLambda(
    private val sampleRate: Int,
    private val channel: Int,
    private val bufferSize: Int,
    private val timeout: Int?,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        PlaybackPuller.start(::pullAudioFrame, timeout ?: 0, sampleRate, channel, bufferSize)
    }

    companion object {
        private fun pullAudioFrame(ptr: ByteArray?, size: Int): Int {
            // Returns -1 without pulling when there is no engine manager or no RTC engine.
            val engine2 = AudioSink.engineManager?.engine ?: return -1
            return engine2.pullPlaybackAudioFrame(ptr, size)
        }
    }
}
