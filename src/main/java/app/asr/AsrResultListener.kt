/*
 * Receives raw ASR callbacks, pulls a text field and a final flag out of the JSON, and turns them
 * into recognition and translation events for one OfflinePipeline session. Under
 * pipeline.stateLock it drops results whose epoch no longer matches sessionId, skips repeated
 * partials and updates the shared segment state. Finals advance pendingChunkId and may cancel
 * queued partial translation, while partials may queue a segment job. The work decided inside the
 * lock is stored in mtTask and segmentTask and only carried out after the lock is released, in a
 * fixed order: onAsrResult first, then the empty MT result, then the drain request.
 */
package app.asr

import co.rendania.offline.TmkOfflineSdk.AsrListener
import co.rendania.offlinesdk.OfflineMtSentenceState
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import app.crypto2.StringDecryptor
/**
 * 自定义 AsrListener 实现，可拦截原始回调数据（state + json）
 */
class AsrResultListener(
    val epoch: Int,
    val pipeline: OfflinePipeline,
) : AsrListener {

    override fun onResult(state: Int, json: String?) {
        SdkDiagnosisManager.logSdk(
            StringDecryptor.stringFog.decrypt(byteArrayOf(112, 13, 48, -113, 78, -53, 76, -99, 111, 22, 35, -126, 71, -47, 86, -118, 65, 16, 47, -104), byteArrayOf(32, 100, 64, -22, 34, -94, 34, -8)),
            "ASR raw callback: state=$state json=$json epoch=$epoch",
        )
        // 解析token和isFinal
        val parsed = (if (json != null && json.isNotBlank()) {
            // Any exception during extraction counts the same as a missing text field: parsed
            // becomes null and the callback is logged and ignored.
            try {
                OfflinePipeline.extractJsonField(json, StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-3, 101, 15, 15, 114, -44, 76, -110)))?.let { tokenStr ->
                    Pair(tokenStr, OfflinePipeline.extractJsonField(json, StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())) == StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()))
                }
            } catch (_: Exception) { null }
        } else {
            null
        }) ?: run {
            SdkDiagnosisManager.logSdk(
                StringDecryptor.stringFog.decrypt(byteArrayOf(-66, -101, 47, 93, 77, -126, 107, -60, -95, -128, 60, 80, 68, -104, 113, -45, -113, -122, 48, 74), byteArrayOf(-18, -14, 95, 56, 33, -21, 5, -95)),
                "ASR parse returned null, json=$json", level = 'W'
            )
            // For unparseable or blank JSON no callback of any kind fires.
            return
        }

        val (parsedText, isFinal) = parsed
        var text = parsedText

        // These hold side effects chosen under the lock, so that listener callbacks and
        // submitDrain run without holding stateLock.
        var mtTask: Pair<Int, Int>? = null
        var segmentTask: TicketSlot.Submission? = null
        val rawChunkId: Int
        synchronized(pipeline.stateLock) {
            // 非当前轮次的结果直接丢弃
            if (epoch != pipeline.sessionId) {
                // The epoch is fixed when this listener is constructed, so a listener left over
                // from an earlier session reports nothing once sessionId has moved on.
                SdkDiagnosisManager.logSdk(
                    StringDecryptor.stringFog.decrypt(byteArrayOf(-56, -117, -9, 83, 13, -5, -123, 125, -41, -112, -28, 94, 4, -31, -97, 106, -7, -106, -24, 68), byteArrayOf(-104, -30, -121, 54, 97, -110, -21, 24)),
                    "ASR result dropped (stale epoch=$epoch, current=${pipeline.sessionId}) isFinal=$isFinal text=\"$text\"",
                    level = 'W'
                )
                return
            }

            // 过滤无意义 partial
            if (!isFinal && text == pipeline.pendingText) {
                // A partial equal to the last stored one would change no state and is dropped
                // without a callback.
                return
            }

            // This is read before the increment below, so a segment's partials and its final
            // report the same id: with pendingChunkId 3, all of them report 3 and the next segment
            // reports 4.
            rawChunkId = pipeline.pendingChunkId
            if (isFinal) {
                // A non-blank final is used as is. A blank final falls back to the last partial.
                // If that is blank too, the blank text is still reported but no MT is triggered.
                text = if (text.isNotBlank()) {
                    text
                } else if (pipeline.pendingText.isNotBlank()) {
                    SdkDiagnosisManager.logSdk(
                        StringDecryptor.stringFog.decrypt(byteArrayOf(80, -96, -13, 127, -41, 72, -5, -77, 79, -69, -32, 114, -34, 82, -31, -92, 97, -67, -20, 104), byteArrayOf(0, -55, -125, 26, -69, 33, -107, -42)),
                        "ASR final empty, fallback to last partial: \"${pipeline.pendingText}${pipeline.pendingChunkId}",
                        level = 'W'
                    )
                    pipeline.pendingText
                } else {
                    SdkDiagnosisManager.logSdk(
                        StringDecryptor.stringFog.decrypt(byteArrayOf(117, 18, -126, -97, -62, 49, -54, 10, 106, 9, -111, -110, -53, 43, -48, 29, 68, 15, -99, -120), byteArrayOf(37, 123, -14, -6, -82, 88, -92, 111)),
                        "ASR final empty, skip MT sid=${pipeline.pendingChunkId}",
                        level = 'W'
                    )
                    text
                }
                // Clearing this keeps the next segment's first partial from being compared with,
                // or falling back to, the old text.
                pipeline.pendingText = ""
                pipeline.segmentDirty = false

                // final 语义规整
                if (pipeline.enableMt) {
                    var revised = false
                    val oldChunk = pipeline.currentChunkId
                    // If feed returns false in partial mode, partial translation already committed
                    // for this segment is invalidated below.
                    val safeFinal = pipeline.segmentState.feed(text, true)
                    // final 修正了 partial：作废已提交的 partial 翻译
                    if (pipeline.isPartialMode() && !safeFinal) {
                        // Raising generation and clearing pendingQueue discards queued partial
                        // work; the chunk id and the counters are reset for the next segment.
                        pipeline.generation++
                        pipeline.pendingQueue.clear()
                        pipeline.currentChunkId = -1
                        pipeline.partialWordCount = 0
                        pipeline.partialPunctCount = 0
                        // The revision is reported only if a partial chunk had been started,
                        // meaning oldChunk is 0 or more.
                        if (oldChunk >= 0) {
                            revised = true
                            SdkDiagnosisManager.logSdk(
                                StringDecryptor.stringFog.decrypt(byteArrayOf(-44, 91, 104, 38, -81, -49, -73, -16, -53, 64, 123, 43, -90, -43, -83, -25, -27, 70, 119, 49), byteArrayOf(-124, 50, 24, 67, -61, -90, -39, -107)),
                                "ASR final consumed revised partial without new segment; clear MT partial sid=${pipeline.pendingChunkId} chunkId=$oldChunk"
                            )
                        }
                    }
                    if (revised) mtTask = Pair(pipeline.pendingChunkId, oldChunk) // final partial MT 用旧 chunkId
                }
                // This runs for every accepted final, including a blank one.
                pipeline.pendingChunkId++
            } else {
                // Stored for the duplicate filter above and for the fallback when a final is
                // blank.
                pipeline.pendingText = text
                if (pipeline.enableMt) {
                    pipeline.segmentState.feed(text, false)
                    if (pipeline.isPartialMode()) {
                        // If buildSegmentJob returns null, nothing is queued for this partial.
                        val segment = OfflinePipeline.buildSegmentJob(pipeline, text)
                        if (segment != null) {
                            segmentTask = pipeline.pendingQueue.submit(segment, segment.key, segment.seq)
                        }
                    }
                }
            }
        }

        SdkDiagnosisManager.logSdk(
            StringDecryptor.stringFog.decrypt(byteArrayOf(94, -46, -69, -86, -124, 20, 124, 98, 65, -55, -88, -89, -115, 14, 102, 117, 111, -49, -92, -67), byteArrayOf(14, -69, -53, -49, -24, 125, 18, 7)),
            "ASR result: state=$state isFinal=$isFinal text=\"$text$rawChunkId",
        )

            // Runs after the lock is released for every result that passed the filters, before any
            // MT notification.
            pipeline.callback.onAsrResult(text, isFinal, rawChunkId)

        // The empty final STABLE result goes to mtStateCallback; when that is null it goes to
        // pipeline.callback instead.
        mtTask?.let { (sid, chunkId) ->
                pipeline.mtStateCallback?.onMtResult(
                    "", true, sid, chunkId, OfflineMtSentenceState.STABLE
                ) ?: pipeline.callback.onMtResult("", true, sid, chunkId)
        }

        segmentTask?.let {
            // submitDrain is called with the ticket only when the submission reports needsWorker.
            if (it.needsWorker) pipeline.submitDrain(it.ticket)
        }
    }

    /**
     * SDK log messages are discarded.
     */
    override fun onLog(message: String) {
    }
}
