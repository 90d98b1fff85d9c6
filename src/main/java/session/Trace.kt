/*
 * One open trace of a telemetry session: its id, start time, languages and tags, the time each
 * stage was reached (0 = not yet) and the task that closes it on timeout.
 */
package session

import java.util.concurrent.ScheduledFuture

data class Trace(
    val traceId: String,
    val startTime: Long,
    var originSourceLang: String,
    var originTargetLang: String,
    var sorTag: String,
    var desTag: String,
    val prefix: String,
    val stopTime: Long = 0L,
    var firstStageTime: Long = 0L,
    var secondStageTime: Long = 0L,
    var completeTime: Long = 0L,
    var timeoutFuture: ScheduledFuture<*>? = null,
)
