package engines

import app.translation.channel.MixedFrame
import app.translation.channel.OfflineOneToOneTtsFrameContext
import co.rendania.offlinesdk.TtsResult
import co.rendania.translation.config.TmkTransChannelConfig

/**
 * The offline engine for channels other than one-to-one (and the modes without an engine of their
 * own; TmkTranslationChannel picks it): one speaker from the source to the target language, its
 * translations spoken as mono audio to the resultArena.
 */
internal class JsonParser2 : OfflineChannelEngine() {
    override fun laneLayout(config: TmkTransChannelConfig): List<Triple<String, String, String>> =
        listOf(Triple(MixedFrame.labelOne, config.sourceLang, config.targetLang))

    override fun onSpeech(lane: Lane, tts: TtsResult, context: OfflineOneToOneTtsFrameContext) {
        resultArena?.pushAudio(this, tts.audio, 1, lane.extraData())
    }

    /** Multi-channel input: the first channel is the speaker. */
    override fun pushAudio(data: ByteArray, channelCount: Int, extraChunk: ByteArray?) {
        lanes.firstOrNull()?.feed(channelOf(data, channelCount, 0))
    }
}
