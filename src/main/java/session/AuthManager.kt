/*
 * Measures a session made of three steps (create dialog, join room, subscribe) by keeping start
 * and end stamps in epoch milliseconds, reports each step's outcome, and sends one duration
 * summary per session. It also keeps a table of traces keyed by id: startTrace opens one, the
 * stage methods stamp it, and completeTrace, interruptTrace, a 20-second timeout or reset end it,
 * after which uploadTrace sends one event per stage reached. All mutable state sits behind a
 * single lock. Property maps are built while holding it, and track is called only after it is
 * released. Once reset has run, the instance stays closed, and configuration changes and new
 * traces are ignored.
 */
package session

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.trackevent.TmkTrackEvent
import app.crypto2.StringDecryptor
import app.session.TmkLingCastTelemetryContext
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Collects timing of the dialog / room / subscribe steps and of the traces started with [startTrace],
 * and reports them as track events.
 */
class AuthManager(private var config: TmkLingCastTelemetryContext) {

    /**
     * Guards config, the trace table, the six step stamps, closed and simulReported; callers read
     * or write them only inside synchronized(lock), then report outside it.
     */
    private val lock = Any()

    /** Closes traces that were not finished within 20 s. */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(
            runnable,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(124, -22, -58, -23, 108, -60, -23, 61, 107, -26, -34, -80, 45, -39, -11, 59, 107, -20),
                byteArrayOf(8, -121, -83, -60, 0, -83, -121, 90),
            ),
        ).apply { isDaemon = true }
    }

    /** Open traces by trimmed trace id. */
    private val traces = LinkedHashMap<String, Trace>()

    /**
     * A value of 0 means the stamp is unset; trackSimulSuccess subtracts each start from its end,
     * and a zero createStartTime blocks the summary.
     */
    private var createStartTime = 0L
    private var createEndTime = 0L
    private var joinStartTime = 0L
    private var joinEndTime = 0L
    private var subscribeStartTime = 0L
    private var subscribeEndTime = 0L

    /**
     * Set only by reset and never cleared; once it is true, setConfig and startTrace return
     * without effect and a second reset returns at once.
     */
    private var closed = false

    /** Set once the success of the current session has been reported. */
    private var simulReported = false

    /** Runs [action] on the open trace with the given id when [condition] holds for it. */
    fun updateTrace(traceId: String, condition: (Trace) -> Boolean, action: (Trace) -> Unit) {
        // A null-free but blank or whitespace-only id returns before taking the lock; trimming
        // makes " a " and "a" address the same trace.
        val key = traceId.trim().takeIf { it.isNotEmpty() } ?: return
        synchronized(lock) {
            // The condition and the action run under the same lock, so the check and the update
            // cannot interleave with another thread; the stage markers rely on this to stamp a
            // stage only once.
            val trace = traces[key] ?: return
            if (condition(trace)) {
                action(trace)
            }
        }
    }

    /** Properties shared by all session events, with fallbacks for blank config values. */
    fun commonProperties(): HashMap<String, Any> {
        // Does not lock by itself; the methods in this class call it inside synchronized(lock) so
        // the config read matches the stamps they record, and each call returns a new map the
        // caller may extend.
        val engineKey = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-96, 93, -74, -55, -37, 3, 22, 48, -76, 93),
            byteArrayOf(-60, 56, -64, -96, -72, 102, 66, 73),
        )
        // An empty or whitespace-only value is replaced by a fixed fallback, so the entry is never
        // blank in the report.
        val engine = config.transEngineName.ifBlank {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-80, -18, 47, 8, 10, 23, 12),
                byteArrayOf(-59, -128, 68, 102, 101, 96, 98, 68),
            )
        }
        val sourceKey = StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(91, 92, 77, -105, -21, 121, 60, -17),
        )
        val source = config.sourceLanguage.ifBlank {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-68, 40, -103, 104, -97, -51, -9),
                byteArrayOf(-55, 70, -14, 6, -16, -70, -103, -20),
            )
        }
        val targetKey = StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(-48, -1, 1, 74, -51, -3, 48, 63),
        )
        val target = config.targetLanguage.ifBlank {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(24, 106, -42, -44, -29, 72, -20),
                byteArrayOf(109, 4, -67, -70, -116, 63, -126, -118),
            )
        }
        // A fresh map is built on every call, so entries a caller adds never reach another event's
        // properties.
        return hashMapOf<String, Any>(engineKey to engine, sourceKey to source, targetKey to target)
    }

    /** Reports a failure of the given step (1 = create dialog, 2 = join room, 3 = subscribe). */
    fun trackFailure(stage: Int) {
        // The stage is added to a copy of the common properties; callers invoke this after their
        // own failure event, so a failed step yields two events.
        val properties = synchronized(lock) {
            val map = commonProperties()
            map[
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-77, -126, 122, -44, 25, 25, -53, 22, -80),
                    byteArrayOf(-43, -29, 19, -72, 125, 77, -78, 102),
                ),
            ] = stage
            map
        }
        // Sent outside the lock, like every other track call in this class.
        track(
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(53, -6, -11, -24, -102, 85, -23, -37)),
            properties,
        )
    }

    /**
     * Only later reports and later new traces see the new config; traces already open keep the
     * languages resolved at their start.
     */
    fun setConfig(newConfig: TmkLingCastTelemetryContext) {
        synchronized(lock) {
            if (!closed) {
                config = newConfig
            }
        }
    }

    /**
     * recordCreateDialog overwrites this stamp from costMs, so the value matters only when the
     * summary follows recordDialogCreated, which sets just the end stamp.
     */
    fun markCreateDialogStart() {
        synchronized(lock) {
            createStartTime = System.currentTimeMillis()
        }
    }

    /** Marks the start of the join-room step; [recordJoinRoom] ends it. */
    fun markJoinRoomStart() {
        synchronized(lock) {
            // Without this call, the join time is measured from the end of dialog creation,
            // because recordCreateDialog sets that as the provisional start.
            joinStartTime = System.currentTimeMillis()
        }
    }

    /** Marks the start of the subscribe step; [recordSubscribe] ends it. */
    fun markSubscribeStart() {
        synchronized(lock) {
            subscribeStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Starts a new session: it clears the previous session's join and subscribe stamps and the
     * reported flag, then derives the creation window from costMs instead of from
     * markCreateDialogStart.
     */
    fun recordCreateDialog(costMs: Long, success: Boolean, dialogId: String, message: String?, code: Int?) {
        val properties = synchronized(lock) {
            // Cleared so the summary of this session can be sent even though the previous session
            // already sent one.
            simulReported = false
            // Zeroed so stamps left by an earlier session cannot enter this session's durations;
            // the join start is then set again just below.
            joinStartTime = 0L
            joinEndTime = 0L
            subscribeStartTime = 0L
            subscribeEndTime = 0L
            val now = System.currentTimeMillis()
            createEndTime = now
            // Negative costs count as 0. Example: now 10 000 and costMs 250 give start 9 750 and
            // end 10 000, hence createDialogTime 250; costMs -5 gives start equal to end.
            createStartTime = now - costMs.coerceAtLeast(0L)
            // Joining follows the dialog; markJoinRoomStart moves the start where the join is seen to begin.
            joinStartTime = now
            val map = commonProperties()
            // A success carries the dialog id; a failure carries the error text built by
            // formatError from code and message.
            if (success) {
                map[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-110, -19, 51, 37, 65, -8, -26, -116))] =
                    dialogId
            } else {
                map[
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-120, 67, 67, 29, -90, -120, -31, -55, -98, 80, 86, 23),
                        byteArrayOf(-19, 49, 49, 114, -44, -59, -124, -70),
                    ),
                ] = formatError(code, message)
            }
            map
        }
        // The identity hash tells apart log lines written by different instances.
        SdkDiagnosisManager.d(
            TAG,
            "recordCreateDialog tracker=" + System.identityHashCode(this) + " costMs=" + costMs + " success=" + success +
                " createStart=" + createStartTime + " createEnd=" + createEndTime,
        )
        val event = if (success) {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(106, 12, 46, -75, -122, 97, 87, 42, 124, 4, 55, -91, -75, 90, 93, 57, 117, 10, 36, -97, -103, 75, 87, 59),
                byteArrayOf(25, 101, 67, -64, -22, 62, 52, 88),
            )
        } else {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-34, 25, 68, 108, -118, 51, 4, 22, -56, 17, 93, 124, -71, 8, 14, 5, -63, 31, 78, 70, -128, 13, 14, 8, -55),
                byteArrayOf(-83, 112, 41, 25, -26, 108, 103, 100),
            )
        }
        track(event, properties)
        // A failed creation also reports stage 1 through trackFailure, after the creation event.
        if (!success) {
            trackFailure(1)
        }
    }

    /**
     * Ends the join step and sets the provisional start of the subscribe step. Example: a join
     * start of 10 050 and an end of 10 400 give joinRoomTime 350.
     */
    fun recordJoinRoom(success: Boolean) {
        val properties = synchronized(lock) {
            joinEndTime = System.currentTimeMillis()
            // Subscribing follows the join; markSubscribeStart moves the start where the subscribe is seen to begin.
            subscribeStartTime = joinEndTime
            // A join event carries only the common properties, with no id and no error text.
            commonProperties()
        }
        val event = if (success) {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(20, 7, -31, 24, -9, -108, 106, 2, 14, 0, -45, 31, -12, -92, 109, 50, 20, 27, -17, 14),
                byteArrayOf(103, 110, -116, 109, -101, -53, 0, 109),
            )
        } else {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(69, 115, -95, 117, 51, -42, -2, 90, 95, 116, -109, 114, 48, -26, -7, 106, 80, 123, -91, 108, 59),
                byteArrayOf(54, 26, -52, 0, 95, -119, -108, 53),
            )
        }
        track(event, properties)
        if (!success) {
            trackFailure(2)
        }
    }

    /**
     * Ends the subscribe step; success leads to the session summary, and failure reports stage 3.
     */
    fun recordSubscribe(success: Boolean) {
        val properties = synchronized(lock) {
            subscribeEndTime = System.currentTimeMillis()
            commonProperties()
        }
        val event = if (success) {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-22, -33, 25, 22, 32, 67, -24, -102, -5, -23, 0, 23, 63, 67, -24, -102, -6, -43),
                byteArrayOf(-103, -74, 116, 99, 76, 28, -101, -17),
            )
        } else {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(117, -56, -50, 84, -61, -122, -52, -92, 100, -2, -41, 85, -36, -122, -39, -80, 111, -51, -57),
                byteArrayOf(6, -95, -93, 33, -81, -39, -65, -47),
            )
        }
        track(event, properties)
        // Returns after the summary so a successful subscribe is never also reported as a failure.
        if (success) {
            trackSimulSuccess()
            return
        }
        trackFailure(3)
    }

    /** Reports the step durations once per session, only after a dialog creation was recorded. */
    fun trackSimulSuccess() {
        // Either check below exits the whole method, because synchronized is inline and its return
        // leaves trackSimulSuccess, releasing the lock on the way out.
        val properties = synchronized(lock) {
            if (simulReported) {
                SdkDiagnosisManager.d(
                    TAG,
                    "trackSimulSuccess skipped: already reported in this session tracker=" + System.identityHashCode(this),
                )
                return
            }
            val start = createStartTime
            // Zero means neither markCreateDialogStart nor recordCreateDialog ran since
            // construction, so no session exists to summarise.
            if (start == 0L) {
                SdkDiagnosisManager.w(
                    TAG,
                    "trackSimulSuccess skipped: no create-dialog recorded (stray/empty session) tracker=" +
                        System.identityHashCode(this),
                )
                return
            }
            // The flag is set before the durations are computed, inside the lock, so a concurrent
            // second call sees it and skips.
            simulReported = true
            // Example: create 9 750 to 10 000 gives 250, join 10 050 to 10 400 gives 350, and
            // subscribe 10 400 to 10 700 gives 300.
            val createDialogTime = createEndTime - start
            val joinRoomTime = joinEndTime - joinStartTime
            val subscribeTime = subscribeEndTime - subscribeStartTime
            SdkDiagnosisManager.d(
                TAG,
                "trackSimulSuccess tracker=" + System.identityHashCode(this) + " createStart=" + createStartTime +
                    " createEnd=" + createEndTime + " joinStart=" + joinStartTime + " joinEnd=" + joinEndTime +
                    " subStart=" + subscribeStartTime + " subEnd=" + subscribeEndTime +
                    " -> createDialogTime=" + createDialogTime + " joinRoomTime=" + joinRoomTime,
            )
            val map = commonProperties()
            map[
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-63, -48, -122, -53, -61, -109, -112, 41, -61, -50, -116, -51, -29, -97, -71, 37),
                    byteArrayOf(-94, -94, -29, -86, -73, -10, -44, 64),
                ),
            ] = createDialogTime
            map[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())] = joinRoomTime
            map[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())] = subscribeTime
            // Only the create and join durations are summed (600 in the example above); the
            // subscribe time is not part of this total.
            map[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())] = createDialogTime + joinRoomTime
            map
        }
        // Reported outside the lock, once per session because of the flag.
        track(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()), properties)
    }

    /**
     * Opens a trace that started [elapsedMs] ago, or fills the non-blank values into an open trace with the same id.
     * A new trace is closed automatically after 20 s.
     */
    fun startTrace(
        traceId: String?,
        originSourceLang: String,
        originTargetLang: String,
        sorTag: String,
        desTag: String,
        elapsedMs: Long,
    ) {
        // A null or blank id opens nothing.
        val key = traceId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        synchronized(lock) {
            // After reset, no trace is opened or updated.
            if (closed) return
            // Back-dated by elapsedMs: now 50 000 with elapsedMs 1 200 gives 48 800. A trace that
            // is already open keeps its own start and timeout.
            val startTime = System.currentTimeMillis() - elapsedMs
            val existing = traces[key]
            if (existing != null) {
                // A blank argument keeps the stored value, so repeated starts can only fill in or
                // replace values with non-blank ones.
                existing.originSourceLang = originSourceLang.ifBlank { existing.originSourceLang }
                existing.originTargetLang = originTargetLang.ifBlank { existing.originTargetLang }
                existing.sorTag = sorTag.ifBlank { existing.sorTag }
                existing.desTag = desTag.ifBlank { existing.desTag }
                return
            }
            // New traces fall back to the configured languages; if those are blank as well,
            // traceProperties substitutes its own fallback at report time.
            val sourceLang = originSourceLang.ifBlank { config.sourceLanguage }
            val targetLang = originTargetLang.ifBlank { config.targetLanguage }
            // The prefix is the first character of the trimmed id, for example "A" for "A123"; the
            // id is non-empty here.
            val prefix = key.firstOrNull()?.toString() ?: ""
            val trace = Trace(key, startTime, sourceLang, targetLang, sorTag, desTag, prefix)
            // The 20 000 ms timeout counts from now, not from the back-dated start. When it fires,
            // closeTrace runs on the scheduler's daemon thread and finds nothing if the trace was
            // already closed.
            trace.timeoutFuture = scheduler.schedule(Runnable { closeTrace(key) }, 20000L, TimeUnit.MILLISECONDS)
            // The lock is still held here, so even a timeout that fires at once blocks in
            // closeTrace until the trace is in the table.
            traces[key] = trace
            SdkDiagnosisManager.d(TAG, "startTrace traceId=$key")
        }
    }

    fun markFirstStage(traceId: String) {
        // Only the first call stamps the stage; later calls fail the zero check and change
        // nothing.
        updateTrace(traceId, { it.firstStageTime == 0L }, { it.firstStageTime = System.currentTimeMillis() })
    }

    fun markSecondStage(traceId: String) {
        // Like the first stage, the stamp is set once and never moved.
        updateTrace(traceId, { it.secondStageTime == 0L }, { it.secondStageTime = System.currentTimeMillis() })
    }

    /**
     * Stamps the completion once, then closes and uploads the trace.
     */
    fun completeTrace(traceId: String?) {
        val key = traceId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        synchronized(lock) {
            val trace = traces[key] ?: return
            if (trace.completeTime == 0L) {
                trace.completeTime = System.currentTimeMillis()
            }
        }
        // The lock is released before closing; if another thread closes the trace first,
        // closeTrace finds no entry and the trace is uploaded only once.
        closeTrace(key)
    }

    /** Reports how long the trace has been running so far, then closes it. */
    fun interruptTrace(traceId: String) {
        // The copy is read under the lock, so the interrupt report uses consistent values even if
        // other threads change the stored trace afterwards.
        val snapshot = synchronized(lock) {
            val key = traceId.trim().takeIf { it.isNotEmpty() } ?: return
            traces[key]?.copy()
        } ?: return
        val event = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-85, 74, -7, -117, -88, -8, -103, 35, -104, 81, -14, -113, -92, -58, -116, 54, -82, 79, -30, -98, -82),
            byteArrayOf(-57, 35, -105, -20, -53, -103, -22, 87),
        )
        val properties = traceProperties(snapshot)
        // Elapsed time at the interrupt; for example, start 48 800 and now 52 300 give 3 500.
        properties[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())] =
            System.currentTimeMillis() - snapshot.startTime
        track(event, properties)
        // Closing next can also upload the stored trace's stage events, unless the 3-second rule
        // skips it, so an interrupt can be followed by those events.
        closeTrace(snapshot.traceId)
    }

    /** Removes the trace and uploads it, unless it stopped less than 3 s after its start. */
    fun closeTrace(traceId: String?) {
        // Removal happens under the lock, so when a timeout and an explicit close race, only one
        // of them gets the trace and uploads it.
        val trace = synchronized(lock) {
            val key = traceId?.trim()?.takeIf { it.isNotEmpty() } ?: return
            // cancel(false) stops a pending timeout without interrupting one already running; when
            // the timeout itself is the caller, the cancel has no effect.
            traces.remove(key)?.also { it.timeoutFuture?.cancel(false) }
        } ?: return
        val stopTime = trace.stopTime
        // A stopTime of 0 means no stop was recorded, and such a trace is always uploaded.
        // Example: start 48 800 and stop 50 500 give 1 700, which is under 3 000, so the upload is
        // skipped.
        if (stopTime != 0L && stopTime - trace.startTime < 3000L) {
            SdkDiagnosisManager.d(TAG, trace.traceId + " time is less than 3s, skip trace upload")
            return
        }
        // Uploaded outside the lock.
        uploadTrace(trace)
    }

    /**
     * Adds the status code and sub-code to the common properties and sends one event.
     */
    fun trackStatus(code: Int, subCode: Int) {
        val properties = synchronized(lock) {
            val map = commonProperties()
            map[
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(88, 86, -24, -2, -60),
                    byteArrayOf(52, 51, -98, -101, -88, -2, -18, 66),
                ),
            ] = code
            map[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-22, -58, 9, -62, -106, -32, 90, -23))] = subCode
            map
        }
        track(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(69, 77, 10, 90, -38, 27, 82, -76, 118, 64, 11, 74, -41, 9, 85, -78, 76, 69, 9, 98, -43, 21, 82, -77),
                byteArrayOf(41, 36, 100, 61, -71, 122, 33, -64),
            ),
            properties,
        )
    }

    /** Stops tracking: uploads the open traces that are not too short and stops the scheduler. */
    fun reset() {
        // Runs its body only once, because closed is checked and set under the lock.
        val pending = synchronized(lock) {
            if (closed) return
            closed = true
            // The values are copied into a list before clearing, so the traces survive the clear
            // for uploading.
            val list = traces.values.toList()
            traces.clear()
            for (trace in list) {
                // Cancelled so no timeout later calls closeTrace on a trace this method is already
                // uploading.
                trace.timeoutFuture?.cancel(false)
            }
            list
        }
        // Applies the same 3-second rule as closeTrace.
        pending
            .filterNot { it.stopTime != 0L && it.stopTime - it.startTime < 3000L }
            .forEach { uploadTrace(it) }
        // Shut down last; because closed is already true, startTrace never schedules on the
        // stopped executor, which would otherwise reject the task.
        scheduler.shutdownNow()
    }

    /**
     * Unlike recordCreateDialog, this sets only the end stamp from the current time and leaves the
     * session flag and the join and subscribe stamps as they are; the start comes from
     * markCreateDialogStart.
     */
    fun recordDialogCreated(message: String?, dialogId: String, success: Boolean) {
        // With no code, formatError writes -1 in the error text.
        val code: Int? = null
        val properties = synchronized(lock) {
            createEndTime = System.currentTimeMillis()
            val map = commonProperties()
            if (success) {
                map[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(86, -34, 104, 121, 8, 76, -6, -74))] =
                    dialogId
            } else {
                map[
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-66, 95, -3, -114, -89, -13, -66, 121, -88, 76, -24, -124),
                        byteArrayOf(-37, 45, -113, -31, -43, -66, -37, 10),
                    ),
                ] = formatError(code, message)
            }
            map
        }
        val event = if (success) {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-103, 30, 89, 62, -128, 55, -40, 3, -113, 22, 64, 46, -77, 12, -46, 16, -122, 24, 83, 20, -97, 29, -40, 18),
                byteArrayOf(-22, 119, 52, 75, -20, 104, -69, 113),
            )
        } else {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-110, -2, 69, 86, 94, 18, 86, 39, -124, -10, 92, 70, 109, 41, 92, 52, -115, -8, 79, 124, 84, 44, 92, 57, -123),
                byteArrayOf(-31, -105, 40, 35, 50, 77, 53, 85),
            )
        }
        track(event, properties)
        if (!success) {
            trackFailure(1)
        }
    }

    /**
     * Reports a result event; only a failure carries the error text, whose code is -1.
     */
    fun trackResult(message: String?, success: Boolean) {
        val code: Int? = null
        val properties = synchronized(lock) {
            val map = commonProperties()
            if (!success) {
                map[
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-34, -9, 79, 28, -5, -119, -87, 112, -56, -28, 90, 22),
                        byteArrayOf(-69, -123, 61, 115, -119, -60, -52, 3),
                    ),
                ] = formatError(code, message)
            }
            map
        }
        val event = if (success) {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-34, -108, -32, -99, 104, -121, 101, -11, -50, -98, -24, -101, 119),
                byteArrayOf(-83, -3, -115, -24, 4, -40, 22, -128),
            )
        } else {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-82, 93, -61, 87, -40, -73, 22, -109, -76, 88, -54),
                byteArrayOf(-35, 52, -82, 34, -76, -24, 112, -14),
            )
        }
        track(event, properties)
    }

    /**
     * These members use no instance state, so they run without the lock.
     */
    companion object {
        @JvmField
        val TAG: String = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-98, -52, 96, -26, 86, -33, -122, 43, -85, -46, 127, -2, 77, -48, -126, 3, -81, -45),
            byteArrayOf(-54, -95, 11, -86, 63, -79, -31, 104),
        )

        /** Reports the stages reached by the trace, each with its time since the trace start. */
        fun uploadTrace(trace: Trace) {
            // Reports stages in order and stops at the first one missing. No first stage sends
            // three events with the base properties; a first stage without a second sends the
            // first-stage event, then two more; a missing completion sends one. Example: start 48
            // 800, first 49 100, second 49 900 and complete 51 000 give 300, 1 100 and 2 200.
            val properties = traceProperties(trace)
            if (trace.firstStageTime == 0L) {
                track(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(68, -53, -53, 39, 1, -115, -64, -39, 119, -61, -42, 50, 61, -118, -46, -60, 68, -58),
                        byteArrayOf(40, -94, -91, 64, 98, -20, -77, -83),
                    ),
                    properties,
                )
                track(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(112, 121, -64, -19, -93, 20, -27, 103, 67, 100, -36, -21, -82, 6, -55, 117, 125, 121, -62, -18),
                        byteArrayOf(28, 16, -82, -118, -64, 117, -106, 19),
                    ),
                    properties,
                )
                track(
                    StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-83, -9, -75, 34, 110, 71, -34, 111)),
                    properties,
                )
                return
            }
            val firstStageEvent = StringDecryptor.stringFog.decrypt(
                byteArrayOf(91, 17, 29, 32, 115, 19, -51, -125, 104, 25, 0, 53, 79, 1, -53, -108, 84),
                byteArrayOf(55, 120, 115, 71, 16, 114, -66, -9),
            )
            // Each stage event gets its own copy, so an added entry never appears in later events
            // that share the base map.
            val firstStageProperties = HashMap(properties)
            firstStageProperties[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())] =
                trace.firstStageTime - trace.startTime
            track(firstStageEvent, firstStageProperties)
            if (trace.secondStageTime == 0L) {
                track(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(123, 56, 76, -2, 88, -77, 86, -58, 72, 37, 80, -8, 85, -95, 122, -44, 118, 56, 78, -3),
                        byteArrayOf(23, 81, 34, -103, 59, -46, 37, -78),
                    ),
                    properties,
                )
                track(
                    StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-19, -96, 103, -95, 67, -123, 3, 94)),
                    properties,
                )
                return
            }
            val secondStageEvent = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())
            val secondStageProperties = HashMap(properties)
            secondStageProperties[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())] =
                trace.secondStageTime - trace.startTime
            track(secondStageEvent, secondStageProperties)
            if (trace.completeTime == 0L) {
                track(
                    StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(36, 127, 76, -13, -8, -15, 64, -78)),
                    properties,
                )
                return
            }
            val completeEvent = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())
            val completeProperties = HashMap(properties)
            completeProperties[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())] =
                trace.completeTime - trace.startTime
            track(completeEvent, completeProperties)
            val summaryEvent = StringDecryptor.stringFog.decrypt(
                byteArrayOf(-33, 78, -61, 79, 72, 0, -78, 41, -20, 70, -63, 68, 116, 21, -88, 48, -42, 120, -50, 71, 88, 21),
                byteArrayOf(-77, 39, -83, 40, 43, 97, -63, 93),
            )
            // The summary copy adds the stage times, each measured from the trace start, to the
            // base properties.
            val summaryProperties = HashMap(properties)
            summaryProperties[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())] =
                trace.completeTime - trace.startTime
            summaryProperties[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())] =
                trace.firstStageTime - trace.startTime
            summaryProperties[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())] =
                trace.secondStageTime - trace.startTime
            summaryProperties[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())] =
                trace.completeTime - trace.startTime
            track(summaryEvent, summaryProperties)
        }

        /** Properties of a trace, with fallbacks for blank languages. */
        fun traceProperties(trace: Trace): HashMap<String, Any> {
            // Builds the base entries of a trace; blank languages get a fixed fallback, while
            // sorTag and desTag are passed on as stored, blank or not.
            val traceIdEntry = StringDecryptor.stringFog.decrypt(
                byteArrayOf(-109, -65, 125, 27, -96, -66, -17),
                byteArrayOf(-25, -51, 28, 120, -59, -9, -117, 80),
            ) to trace.traceId
            val sourceKey = StringDecryptor.stringFog.decrypt(
                byteArrayOf(),
                byteArrayOf(88, -85, -75, -7, 7, 6, -39, 41),
            )
            val source = trace.originSourceLang.ifBlank {
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(112, 85, 67, -112, -128, -101, -35),
                    byteArrayOf(5, 59, 40, -2, -17, -20, -77, 124),
                )
            }
            val targetKey = StringDecryptor.stringFog.decrypt(
                byteArrayOf(),
                byteArrayOf(-85, -24, -12, 46, 122, 107, -58, -68),
            )
            val target = trace.originTargetLang.ifBlank {
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(82, -68, -43, 67, -28, -79, 88),
                    byteArrayOf(39, -46, -66, 45, -117, -58, 54, 50),
                )
            }
            val sorTagEntry = StringDecryptor.stringFog.decrypt(
                byteArrayOf(),
                byteArrayOf(82, -5, -128, 117, 84, -107, -24, 112),
            ) to trace.sorTag
            val desTagEntry = StringDecryptor.stringFog.decrypt(
                byteArrayOf(),
                byteArrayOf(-107, 50, 63, -114, -110, -119, 74, -54),
            ) to trace.desTag
            return hashMapOf<String, Any>(
                traceIdEntry,
                sourceKey to source,
                targetKey to target,
                sorTagEntry,
                desTagEntry,
            )
        }

        /**
         * Every event in this class goes through here to TmkTrackEvent.track, with the same
         * decrypted second argument.
         */
        fun track(event: String, properties: HashMap<String, Any>) {
            TmkTrackEvent.track(
                event,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-16, 114, -119, 15, 121, -13, -84, 13, -17, 111, -122, 28),
                    byteArrayOf(-68, 27, -25, 104, 58, -110, -33, 121),
                ),
                properties,
            )
        }

        /**
         * Example: code 404 and message "timeout" give "code:404, message:timeout"; a null code
         * becomes -1 and a null message an empty text.
         */
        fun formatError(code: Int?, message: String?): String =
            "code:" + (code ?: -1) + ", message:" + (message ?: "")
    }
}
