/*
 * State of one offline recognition pipeline, shared under stateLock by the native ASR listener
 * (AsrResultListener) and the partial-translation worker: the current session epoch, the pending
 * partial text and chunk ids, the segmenter that cuts recognised text into sentences for MT, and
 * the slot that keeps only the newest partial-MT job. Results go to callback; translations carry a
 * sentence state when callback also implements SdkMtSentenceStateCallback.
 */
package app.asr

import co.rendania.offlinesdk.SdkCallback
import co.rendania.offlinesdk.SdkMtSentenceStateCallback
import com.google.gson.JsonParser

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

    val mtStateCallback: SdkMtSentenceStateCallback?
        get() = callback as? SdkMtSentenceStateCallback

    fun isPartialMode(): Boolean = enableMt && partialMtEnabled

    /** Starts the worker that drains the partial-MT slot for ticket. */
    internal fun submitDrain(ticket: TicketSlot.Ticket) {
        TODO("#6: translate the newest partial-MT job of the ticket with the offline MT engine")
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
            TODO("#6: build the partial-MT job for the running utterance of the pipeline")
        }
    }
}
