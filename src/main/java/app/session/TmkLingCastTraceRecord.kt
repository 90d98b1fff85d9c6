/*
 * Records one trace's identity, languages, channel and per-stage timestamps, which default to
 * zero, along with an optional scheduled timeout task.
 */
package app.session

import java.util.concurrent.ScheduledFuture

/**
 * traceId, startedAtMs, channel and vadEndedAtMs are fixed, while the var fields can change in
 * place, which also changes equals and hashCode.
 */
data class TmkLingCastTraceRecord(
    val traceId: String,
    val startedAtMs: Long,
    var modeName: String,
    var transEngineName: String,
    var sourceLanguage: String,
    var targetLanguage: String,
    val channel: String,
    val vadEndedAtMs: Long = 0L,
    var asrAtMs: Long = 0L,
    var translateAtMs: Long = 0L,
    var ttsAtMs: Long = 0L,
    var timeoutFuture: ScheduledFuture<*>? = null
)
