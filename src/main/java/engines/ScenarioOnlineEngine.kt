package engines

import app.translation.channel.MixedFrame
import app.translation.channel.OfflineOneToOneTtsFrameContext
import app.translation.channel.TtsPcmQueue
import co.rendania.offlinesdk.TtsResult
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.translation.config.TmkTransChannelConfig

/**
 * The offline one-to-one engine (TmkTranslationChannel picks it): two speakers, the first (left)
 * speaking the source language, the second (right) the target. Their speech is mixed by TtsPcmQueue
 * into stereo frames (first speaker's translation on the left) for the resultArena.
 */
internal class ScenarioOnlineEngine : OfflineChannelEngine() {
    private val ttsQueue = TtsPcmQueue(onFrame = { frame -> resultArena?.pushAudio(this, frame.data, 2, null) })

    override fun laneLayout(config: TmkTransChannelConfig): List<Triple<String, String, String>> = listOf(
        Triple(MixedFrame.labelOne, config.sourceLang, config.targetLang),
        Triple(MixedFrame.labelTwo, config.targetLang, config.sourceLang),
    )

    override fun onSpeech(lane: Lane, tts: TtsResult, context: OfflineOneToOneTtsFrameContext) {
        ttsQueue.enqueue(lane.label, tts.audio, context)
    }

    override fun stop() {
        super.stop()
        ttsQueue.clear()
    }

    override fun release() {
        super.release()
        ttsQueue.shutdown()
    }

    /** Stereo input carries the first speaker on the left, the second on the right; mono is the first speaker. */
    override fun pushAudio(data: ByteArray, channelCount: Int, extraChunk: ByteArray?) {
        if (channelCount >= 2) {
            lanes.forEachIndexed { i, lane -> lane.feed(channelOf(data, channelCount, i)) }
        } else {
            lanes.firstOrNull()?.feed(data)
        }
    }

    override fun pushAudio(data: ByteArray, speakerChannel: SpeakerChannel, extraChunk: ByteArray?) {
        lanes.getOrNull(if (speakerChannel == SpeakerChannel.RIGHT) 1 else 0)?.feed(data)
    }
}
