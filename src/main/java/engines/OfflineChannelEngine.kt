package engines

import android.content.Context
import app.asr.AsrResultListener
import app.asr.OfflinePipeline
import app.asr.PcmConverter
import app.cancel.CancellationToken
import app.hash.AsrSessionHandle
import app.hash.OfflineSdkInitializer
import app.translation.channel.CompletionListener
import app.translation.channel.MapUtils
import app.translation.channel.MonotonicIdGenerator
import app.translation.channel.OfflineBubbleLangSnapshot
import app.translation.channel.OfflineOneToOneTtsFrameContext
import app.translation.channel.OfflineResultContext
import co.rendania.offline.TmkOfflineSdk
import co.rendania.offlinesdk.AsrResultCallback
import co.rendania.offlinesdk.ModelPaths
import co.rendania.offlinesdk.OfflineAuthManager
import co.rendania.offlinesdk.OfflineMtSentenceState
import co.rendania.offlinesdk.SdkConfig
import co.rendania.offlinesdk.SdkMtSentenceStateCallback
import co.rendania.offlinesdk.TtsResult
import co.rendania.translation.Cancelable
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationRoomDialogResponse

/**
 * Base of the offline engines (ScenarioOnlineEngine, JsonParser2): the native engine recognises,
 * translates and speaks on the device, in one [Lane] (an OfflinePipeline with its native ASR
 * session) per speaker. init checks the offline licence first (OfflineAuthManager); without one it
 * fails with 2001102 and nothing else runs. Results go to the channel's resultArena: recognised
 * text (pushRecognition), translations (pushTranslation), TTS audio (pushAudio). A Result's sessionId is the bubble id of
 * its utterance, its extra data names the speaker's channel (MapUtils).
 */
internal abstract class OfflineChannelEngine : AbstractChannelEngine() {
    protected lateinit var context: Context
    lateinit var config: TmkTransChannelConfig
    protected val lanes: MutableList<Lane> = mutableListOf()
    private val bubbleIds = MonotonicIdGenerator()

    override fun getType(): EngineType = EngineType.OFFLINE

    override fun init(context: Context, channelConfig: TmkTransChannelConfig, success: () -> Unit, fail: (code: Int, err: String?) -> Unit) {
        if (!OfflineAuthManager.hasValidLicense(context)) {
            fail(TmkTranslationException.ErrorCodes.AUTHENTICATION_FAILED, "Offline License unavailable")
            return
        }
        prepare(context, channelConfig)
        success()
    }

    /** The step after the licence check: a lane per speaker of [channelConfig]. */
    internal fun prepare(context: Context, channelConfig: TmkTransChannelConfig) {
        this.context = context.applicationContext ?: context
        config = channelConfig
        closeLanes()
        lanes.clear()
        laneLayout(channelConfig).forEach { (label, source, target) -> lanes += Lane(label, source, target) }
    }

    /** Channel label, source and target language of each speaker, in lane order. */
    protected abstract fun laneLayout(config: TmkTransChannelConfig): List<Triple<String, String, String>>

    /** The synthesised speech of a translated sentence of [lane]. */
    protected abstract fun onSpeech(lane: Lane, tts: TtsResult, context: OfflineOneToOneTtsFrameContext)

    /** Offline channels have no room dialog to join. */
    override fun joinRoom(dialogResponse: TmkTranslationRoomDialogResponse, callback: CompletionListener): Cancelable {
        callback.onSuccess()
        return CancellationToken()
    }

    override fun start() {
        OfflineSdkInitializer.initializeOnce(context)
        lanes.forEach { it.open() }
        updateRuntimeState(TmkTranslationChannelState.RUNNING, TmkTranslationChannelStateReason.STARTED)
    }

    override fun stop() {
        lanes.forEach { it.close() }
        updateRuntimeState(TmkTranslationChannelState.IDLE, TmkTranslationChannelStateReason.NONE)
    }

    override fun release() = closeLanes()

    private fun closeLanes() {
        lanes.forEach {
            it.close()
            it.pipeline.shutdown()
        }
    }

    /** Channel [index] of interleaved 16-bit PCM with [channelCount] channels. */
    protected fun channelOf(data: ByteArray, channelCount: Int, index: Int): ByteArray {
        if (channelCount <= 1) return data
        val frames = data.size / (2 * channelCount)
        return ByteArray(frames * 2) { val at = (it / 2) * 2 * channelCount + index * 2 + it % 2; data[at] }
    }

    /** One speaker: its pipeline, the native ASR session while started, and its bubbles. */
    inner class Lane(val label: String, val sourceLang: String, val targetLang: String) : SdkMtSentenceStateCallback, AsrResultCallback {
        val pipeline = OfflinePipeline(this)
        private val sdkConfig: SdkConfig = ModelPaths.buildSdkConfig(context, sourceLang, targetLang)
        @Volatile
        private var handle: AsrSessionHandle? = null
        private val contexts = LinkedHashMap<Int, Pair<OfflineResultContext, OfflineBubbleLangSnapshot>>()

        init {
            pipeline.enableMt = sdkConfig.enableMt
            pipeline.mtModelDir = sdkConfig.mtModelDir.orEmpty()
            pipeline.segmentState.setLanguages(sdkConfig.sourceLang, sdkConfig.targetLang)
        }

        fun open() {
            synchronized(pipeline.stateLock) {
                if (handle != null) return
                pipeline.sessionId++
                val listener = AsrResultListener(pipeline.sessionId, pipeline)
                handle = AsrSessionHandle(TmkOfflineSdk.createAsrSession(sdkConfig.asrModelDir, sdkConfig.sourceLang, config.sampleRate, listener), this)
            }
        }

        /** Ends the session; its late results are stale (a new epoch). */
        fun close() {
            val closing = synchronized(pipeline.stateLock) {
                pipeline.sessionId++
                pipeline.pendingText = ""
                pipeline.currentChunkId = -1
                pipeline.pendingQueue.clear()
                handle.also { handle = null }
            }
            closing?.close()
        }

        fun feed(pcm: ByteArray) {
            handle?.session?.acceptWaveform(pcm)
        }

        override fun onAsrResult(text: String, isFinal: Boolean, chunkId: Int) = deliver(chunkId, text, isFinal, false)

        /** A draft translation of the running sentence (partial MT). */
        override fun onMtResult(text: String, isLast: Boolean, sessionId: Int, chunkId: Int) = deliver(sessionId, text, isLast, true)

        /** A translated sentence: delivered, then spoken. */
        override fun onMtResult(text: String, isLast: Boolean, sessionId: Int, chunkId: Int, sentenceState: OfflineMtSentenceState) {
            deliver(sessionId, text, isLast, true)
            if (text.isBlank() || !sdkConfig.enableTts) return
            val samples = TmkOfflineSdk.synthesize(sdkConfig.ttsModelDir.orEmpty(), sdkConfig.ttsDataDir, sdkConfig.targetLang, text, sdkConfig.ttsSpeakerId, sdkConfig.ttsSpeed)
            val tts = TtsResult(PcmConverter.toPcm16(samples), TmkOfflineSdk.TTS_SAMPLE_RATE)
            onSpeech(this, tts, OfflineOneToOneTtsFrameContext(sessionId, contextOf(sessionId).first.bubbleId, "$sessionId-$chunkId", null, tts.sampleRate))
        }

        /** The bubble of utterance [sid] and the languages it started with (the last 32 are kept). */
        private fun contextOf(sid: Int): Pair<OfflineResultContext, OfflineBubbleLangSnapshot> = synchronized(contexts) {
            contexts.getOrPut(sid) {
                OfflineResultContext(sid.toString(), bubbleIds.nextId()) to OfflineBubbleLangSnapshot(label, sid, sourceLang, targetLang)
            }.also { while (contexts.size > 32) contexts.remove(contexts.keys.first()) }
        }

        @Suppress("UNCHECKED_CAST")
        fun extraData(): Map<String, Any?>? = MapUtils.putTrimmedIfAbsent(label, null) as Map<String, Any?>?

        private fun deliver(sid: Int, text: String, isLast: Boolean, translation: Boolean) {
            val arena = resultArena ?: return
            val (bubble, langs) = contextOf(sid)
            val result = Result.Builder().setSessionId(bubble.bubbleId).setIsLast(isLast).setData(text)
                .setSrcCode(langs.srcCode).setDstCode(langs.dstCode).setExtraData(extraData()).build()
            if (translation) arena.pushTranslation(this@OfflineChannelEngine, config, result) else arena.pushRecognition(this@OfflineChannelEngine, config, result)
        }
    }
}
