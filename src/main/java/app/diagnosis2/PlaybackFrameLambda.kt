/*
 * Starts PlaybackPuller with a frame source that reads from the AudioSink engine manager's RTC
 * engine, passing the stored audio format, buffer size and intervalMs (the pull interval, in ms).
 */
package app.diagnosis2

import app.audio.PlaybackPuller
import kotlinx.coroutines.CoroutineScope

class PlaybackFrameLambda(
    private val sampleRate: Int,
    private val channels: Int,
    private val bufferSize: Int,
    private val intervalMs: Int?,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        PlaybackPuller.start(::pullAudioFrame, intervalMs ?: 0, sampleRate, channels, bufferSize)
    }

    companion object {
        private fun pullAudioFrame(buffer: ByteArray?, length: Int): Int {
            // Returns -1 without pulling when there is no engine manager or no RTC engine.
            val engine = AudioSink.engineManager?.engine ?: return -1
            return engine.pullPlaybackAudioFrame(buffer, length)
        }
    }
}
