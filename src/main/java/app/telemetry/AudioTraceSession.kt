/*
 * Tracks one audio trace at a time and forwards its lifecycle to a telemetry object obtained from
 * TmkTranslationSDK. startAudio claims the session by storing role, traceId and callback, starts
 * the trace and arms a 20-second timeout on the main looper. markSegmentStart and markSegmentEnd
 * record stages, and finishSession, failSession or the timeout close the session. Each closing
 * path reports the trace, invokes the stored callback with the role and then clears the session so
 * a new startAudio can succeed. Calls carrying a different traceId are dropped and logged.
 */
package app.telemetry

import android.os.Handler
import android.os.Looper
import app.cancel.ChannelRequest
import app.crypto2.StringDecryptor
import app.session.TmkLingCastTelemetryContext
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationSDK
import session.AuthManager as DiagnosisReporter

private typealias SessionCallback = (role: String) -> Unit

/**
 *
 * 用于跟踪音频录制会话的开始与结束。
 * 会话进行中时，新的开始调用会被忽略；只有与当前 traceId 相同的调用才会生效，其他 traceId 的调用会被忽略。
 *
 */
internal class AudioTraceSession() {
    private val logTag = StringDecryptor.stringFog.decrypt(
        byteArrayOf(106, 104, -88, 61, 66, 60, -74, 91, 117, 117, -89, 46),
        byteArrayOf(38, 1, -58, 90, 1, 93, -59, 47)
    )
    /**
     * Delay in milliseconds before timeoutTask closes a session that was neither finished nor
     * failed; 20_000 is 20 seconds.
     */
    private val timeoutMs = 20_000L
    /**
     * Bound to the main looper, so timeoutTask always runs on the main thread; created on first
     * use.
     */
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    private var role: String = ""  // current role
    /**
     * A non-empty value marks an active session; startAudio refuses to start while it is set and
     * clearSession empties it.
     */
    private var traceId: String = ""  // current traceId
    /**
     * No-op placeholder until startAudio stores a real callback; clearSession swaps in another
     * no-op, so the stored callback is dropped after the first closing path.
     */
    private var onResult: SessionCallback =
        { ignoreResult(it) }
    private var sourceLanguage: String = ""
    private var targetLanguage: String = ""
    private var clientName: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(),
        byteArrayOf(79, 102, 18, 29, 42, 56, -54, 5)
    )
    private var clientVersion: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(),
        byteArrayOf(-77, 21, 32, 62, -9, -42, 2, 94)
    )
    /**
     * Channel mode handed to getTelemetry; only the five-argument constructor changes it from this
     * default.
     */
    private var mode: ChannelRequest = ChannelRequest.VAD_SIGNAL_SPLIT_STREAM_API

    /**
     * Fires timeoutMs after startAudio unless clearSession removed it first; it closes the trace
     * with closeTrace instead of completeTrace or interruptTrace, then notifies and clears like
     * the other closing paths.
     */
    private val timeoutTask = Runnable {
        val localTraceId = traceId
        SdkDiagnosisManager.d(logTag, "Metadata $localTraceId work timeout")
        getTelemetry().closeTrace(localTraceId)
        // The callback must run before clearSession, which blanks role; reversing the order would
        // pass an empty role.
        onResult(role)
        clearSession()
    }

    constructor(
        clientName: String,
        sourceLanguage: String,
        targetLanguage: String
    ) : this() {
        // This client version still goes through configure, so a blank result is replaced by the
        // same default as any blank version.
        configure(
            clientName,
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
            sourceLanguage,
            targetLanguage
        )
    }

    constructor(
        clientName: String,
        clientVersion: String,
        sourceLanguage: String,
        targetLanguage: String
    ) : this() {
        configure(clientName, clientVersion, sourceLanguage, targetLanguage)
    }

    constructor(
        clientName: String,
        clientVersion: String,
        sourceLanguage: String,
        targetLanguage: String,
        mode: ChannelRequest
    ) : this() {
        configure(clientName, clientVersion, sourceLanguage, targetLanguage)
        this.mode = mode
    }

    fun startAudio(role: String, traceId: String, onResult: SessionCallback): Boolean {
        // A second start for any traceId, including the active one, returns false and leaves the
        // running session and its timeout untouched.
        if (this.traceId.isNotEmpty()) {
            SdkDiagnosisManager.d(logTag, "audioStart ignored: $traceId , current traceId: ${this.traceId}")
            return false  // ignore
        }
        this.role = role
        this.traceId = traceId
        this.onResult = onResult
        // START telemetry
        getTelemetry().startTrace(
            traceId = traceId,
            sorTag = clientName,
            desTag = clientVersion,
            originSourceLang = sourceLanguage,
            originTargetLang = targetLanguage,
            elapsedMs = 0
        )
        // Set a timeout
        mainHandler.postDelayed(timeoutTask, timeoutMs)
        SdkDiagnosisManager.d(logTag, "audioStart role: $role , traceId: $traceId")
        return true
    }

    fun markSegmentStart(currentTraceId: String) {
        // The decrypted label is used only as the prefix of the log message when the id does not
        // match.
        if (!isActiveTrace(currentTraceId, StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()))) return
        getTelemetry().markFirstStage(currentTraceId)
    }

    fun markSegmentEnd(currentTraceId: String) {
        if (!isActiveTrace(currentTraceId, StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()))) return
        getTelemetry().markSecondStage(currentTraceId)
    }

    fun finishSession(currentTraceId: String) {
        if (!isActiveTrace(currentTraceId, StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()))) return
        getTelemetry().completeTrace(currentTraceId)
        // Role is read before clearSession resets it, so the callback receives the role given to
        // startAudio.
        onResult(role)
        clearSession()
    }

    fun failSession(currentTraceId: String) {
        if (!isActiveTrace(currentTraceId, StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()))) return
        getTelemetry().interruptTrace(currentTraceId)
        onResult(role)
        clearSession()
    }

    private fun clearSession() {
        // Cancelling the pending timeout keeps it from firing later and closing whatever session
        // is active by then.
        mainHandler.removeCallbacks(timeoutTask)
        role = ""
        traceId = ""
        onResult = { ignoreEnd(it) }
    }

    fun setLanguages(
        sourceLanguage: String,
        targetLanguage: String
    ) {
        // Only the languages change; getTelemetry reads them on every call, so later stage marks
        // on an active trace use the new values.
        this.targetLanguage = targetLanguage
        this.sourceLanguage = sourceLanguage
    }

    fun configure(
        clientName: String,
        clientVersion: String,
        sourceLanguage: String,
        targetLanguage: String
    ) {
        this.sourceLanguage = sourceLanguage
        this.targetLanguage = targetLanguage
        // ifBlank also replaces whitespace-only names with a fixed default.
        this.clientName = clientName.ifBlank {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-118, -32, -76, -15, -81, -74, 42),
                byteArrayOf(-1, -114, -33, -97, -64, -63, 68, 14)
            )
        }
        this.clientVersion = clientVersion.ifBlank {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-30, 33, -13, 84, -115, 89, -102),
                byteArrayOf(-105, 79, -104, 58, -30, 46, -12, 32)
            )
        }
    }

    private fun ignoreResult(role: String) {
    }

    private fun ignoreEnd(role: String) {
    }

    /**
     * Example: with "A" active, a call for "B" logs a warning and returns false; with no session
     * active, the same call logs at debug level.
     */
    private fun isActiveTrace(currentTraceId: String, action: String): Boolean {
        if (currentTraceId == traceId) return true
        val message =
            "$action ignore traceId: $currentTraceId , current traceId: $traceId"
        if (traceId.isEmpty()) {
            SdkDiagnosisManager.d(logTag, message)
        } else {
            SdkDiagnosisManager.w(logTag, message)
        }
        return false
    }

    /**
     * Builds a fresh context from the current fields on every call; clientName feeds modeName and
     * clientVersion feeds transEngineName.
     */
    private fun getTelemetry(): DiagnosisReporter {
        return TmkTranslationSDK.getOrCreateLingCastTelemetry(
            TmkLingCastTelemetryContext(
                sourceLanguage = this.sourceLanguage,
                targetLanguage = this.targetLanguage,
                modeName = this.clientName,
                transEngineName = this.clientVersion
            ),
            channelRequest = mode
        )
    }

}
