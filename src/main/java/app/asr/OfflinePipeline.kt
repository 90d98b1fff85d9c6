/*
 * State of one offline recognition pipeline, shared under stateLock by the native ASR listener
 * (AsrResultListener) and the partial-translation worker: the current session epoch, the pending
 * partial text and chunk ids, the segmenter that cuts recognised text into sentences for MT, and
 * the slot that keeps only the newest partial-MT job. Results go to callback; translations carry a
 * sentence state when callback also implements SdkMtSentenceStateCallback.
 */
package app.asr

import co.rendania.offline.TmkOfflineSdk
import co.rendania.offlinesdk.OfflineMtSentenceState
import co.rendania.offlinesdk.SdkCallback
import co.rendania.offlinesdk.SdkMtSentenceStateCallback
import com.google.gson.JsonParser
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class OfflinePipeline(
    val callback: SdkCallback,
) {
    val stateLock = Any()

    /** Epoch of the running ASR session; results of older epochs are dropped. */
    var sessionId: Int = 0
    var pendingText: String = ""
    var pendingChunkId: Int = 0
    var segmentDirty: Boolean = false
    var enableMt: Boolean = false

    /** Chunk id of the partial translation in progress, -1 when there is none. */
    var currentChunkId: Int = -1
    var generation: Int = 0
    var partialWordCount: Int = 0
    var partialPunctCount: Int = 0

    /** Whether partial text is translated while the utterance is still running. */
    var partialMtEnabled: Boolean = false

    val segmentState = TextSegmenter()
    internal val pendingQueue = TicketSlot()

    /** MT model folder of the language pair (SdkConfig.mtModelDir). */
    var mtModelDir: String = ""

    /** Next sentence (chunk) id of the utterance [chunkUtterance]. */
    private var nextChunk = 0
    private var chunkUtterance = -1

    /** Where the running sentence starts in pendingText (after the sentences already cut). */
    private var draftStart = 0
    private var lastSeq = 0L

    /** The one worker that translates, in order: cut sentences and partial-MT jobs. */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "offline-mt").apply { isDaemon = true } }

    init {
        // Runs under stateLock: AsrResultListener feeds the segmenter under it.
        segmentState.listener = SegmentHandler { text, isFinal, sourceLang, targetLang ->
            val sid = pendingChunkId
            val chunkId = if (currentChunkId >= 0) currentChunkId else newChunkId()
            currentChunkId = -1
            if (isFinal) {
                draftStart = 0
            } else {
                val tail = text.trim().takeLast(8)
                val end = pendingText.lowercase().indexOf(tail, draftStart)
                if (tail.isNotEmpty() && end >= 0) draftStart = end + tail.length
            }
            onWorker {
                val translated = translate(text.trim(), sourceLang, targetLang)
                mtStateCallback?.onMtResult(translated, isFinal, sid, chunkId, OfflineMtSentenceState.STABLE)
                    ?: callback.onMtResult(translated, isFinal, sid, chunkId)
            }
        }
    }

    /** Under stateLock: the next chunk id of the running utterance. */
    private fun newChunkId(): Int {
        if (chunkUtterance != pendingChunkId) {
            chunkUtterance = pendingChunkId
            nextChunk = 0
            draftStart = 0
        }
        return nextChunk++
    }

    fun translate(text: String, sourceLang: String, targetLang: String): String =
        TmkOfflineSdk.translate(mtModelDir, text, sourceLang, targetLang)

    /** Runs [block] on the worker, unless the pipeline was shut down. */
    private fun onWorker(block: () -> Unit) {
        try {
            worker.execute(block)
        } catch (_: RejectedExecutionException) {
            // shut down: the pipeline's results are no longer wanted
        }
    }

    /** Stops the worker; jobs not started are dropped. */
    fun shutdown() {
        worker.shutdownNow()
    }

    val mtStateCallback: SdkMtSentenceStateCallback?
        get() = callback as? SdkMtSentenceStateCallback

    fun isPartialMode(): Boolean = enableMt && partialMtEnabled

    /** Starts the worker that drains the partial-MT slot for ticket. */
    internal fun submitDrain(ticket: TicketSlot.Ticket) {
        onWorker {
            do {
                val job = pendingQueue.takeResult(ticket) as? MtJob ?: continue
                val draft = synchronized(stateLock) {
                    if (job.key.scopeGeneration != generation || job.key.utteranceId != pendingChunkId) null
                    else Triple(pendingText.substring(draftStart.coerceAtMost(pendingText.length)).trim(), segmentState.sourceLang, segmentState.targetLang)
                } ?: continue
                if (draft.first.isEmpty()) continue
                val translated = translate(draft.first, draft.second, draft.third)
                val current = synchronized(stateLock) {
                    (pendingQueue.isCurrent(ticket, job.seq) && job.key.scopeGeneration == generation).also { if (it) segmentDirty = false }
                }
                if (current) callback.onMtResult(translated, false, job.key.utteranceId, job.key.sentenceId)
            } while (pendingQueue.hasPending(ticket))
        }
    }

    /** Cuts recognised text into a sentence and hands it on for translation. */
    fun interface SegmentHandler {
        fun onSegment(text: String, isFinal: Boolean, sourceLang: String, targetLang: String)
    }

    /** One partial-MT job: its work key and its submit time. */
    data class MtJob(
        val key: PartialWorkKey,
        val seq: Long,
    )

    companion object {
        /** The value of a top-level primitive field of a JSON object, as text; null if absent. */
        @JvmStatic
        fun extractJsonField(json: String, key: String): String? {
            val element = JsonParser.parseString(json)
            if (!element.isJsonObject) return null
            val field = element.asJsonObject.get(key) ?: return null
            return if (field.isJsonPrimitive) field.asString else null
        }

        @JvmStatic
        internal fun buildSegmentJob(pipeline: OfflinePipeline, text: String): MtJob? {
            // Under stateLock: a job only when the partial gained words or punctuation.
            if (pipeline.chunkUtterance != pipeline.pendingChunkId) {
                pipeline.partialWordCount = 0
                pipeline.partialPunctCount = 0
                pipeline.currentChunkId = -1
            }
            val words = text.split(Regex("\\s+")).count { it.isNotEmpty() }
            val puncts = text.count { !it.isLetterOrDigit() && !it.isWhitespace() }
            if (words == pipeline.partialWordCount && puncts == pipeline.partialPunctCount) return null
            pipeline.partialWordCount = words
            pipeline.partialPunctCount = puncts
            if (pipeline.currentChunkId < 0) pipeline.currentChunkId = pipeline.newChunkId()
            pipeline.segmentDirty = true
            pipeline.lastSeq = maxOf(System.currentTimeMillis(), pipeline.lastSeq + 1)
            return MtJob(PartialWorkKey(pipeline.generation, pipeline.pendingChunkId, pipeline.currentChunkId), pipeline.lastSeq)
        }
    }
}
