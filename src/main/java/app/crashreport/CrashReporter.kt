/*
 * Crash records for the diagnosis logs: installed once by SdkDiagnosisManager.init, and handed the
 * crash files that LogFileObserver sees finish in the crash-log directory.
 */
package app.crashreport

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import java.io.File
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Crash records reach the diagnosis log by three paths: an uncaught-exception handler chained in
 * front of whichever handler was there before, the process exits the system kept since the last
 * report, and crash files that appear under the diagnosis root. Every path goes through
 * SdkDiagnosisManager.persistCrashRecord. install can run more than once, but the handler is only
 * ever chained once, and each call replaces the single file observer.
 */
internal object CrashReporter {
    /**
     * Holds the timestamp of the newest exit already persisted, so a later install skips every
     * exit at or before it.
     */
    private const val LAST_EXIT_KEY = "last_reported_exit_timestamp"
    private val handlerInstalled = AtomicBoolean(false)

    @Volatile
    private var observer: LogFileObserver? = null

    /**
     * Records uncaught exceptions (then hands them on to the handler that was there before), the
     * crash and ANR exits the system kept since the last report, and watches the diagnosis root,
     * where the crash log lives, for finished crash files.
     */
    fun install(context: Context) {
        // compareAndSet chains the handler only once per process. A second wrap would capture this
        // handler as previous and write each crash twice.
        if (handlerInstalled.compareAndSet(false, true)) {
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, error ->
                runCatching { SdkDiagnosisManager.persistCrashRecord(crashRecord(thread, error)) }
                previous?.uncaughtException(thread, error)
            }
        }
        reportExitInfos(context)
        // The earlier observer is stopped before it is replaced, so repeated installs leave only
        // one watcher on the root.
        observer?.stopWatching()
        // No observer is set when currentRootDirectory returns null.
        observer = SdkDiagnosisManager.currentRootDirectory()?.let { dir ->
            LogFileObserver(context, dir, dir.absolutePath).also { it.startWatching() }
        }
    }

    fun reportPendingFile(context: Context, file: File) {
        if (!file.isFile) return
        val text = runCatching { file.readText() }.getOrNull() ?: return
        // The file is deleted only after its text was persisted, so a failed write leaves it in
        // place for another attempt.
        if (SdkDiagnosisManager.persistCrashRecord("crash file=${file.name}\n$text")) file.delete()
    }

    internal fun crashRecord(thread: Thread, error: Throwable): String = buildString {
        append("crash time=").append(SdkDiagnosisManager.dateFormat.format(Date()))
        append(" thread=").append(thread.name).append('\n')
        append(error.stackTraceToString())
        // After the crashing stack come the stacks of every live thread, ordered by
        // ThreadNameComparator.
        Thread.getAllStackTraces().entries.sortedWith(ThreadNameComparator()).forEach { (other, frames) ->
            append("thread ").append(other.name).append(" state=").append(other.state).append('\n')
            frames.forEach { append("    at ").append(it).append('\n') }
        }
    }

    private fun reportExitInfos(context: Context) {
        // getHistoricalProcessExitReasons exists only from API 30 (R).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val manager = context.getSystemService(ActivityManager::class.java) ?: return
        val prefs = context.getSharedPreferences(CrashReporter::class.java.name, Context.MODE_PRIVATE)
        val last = prefs.getLong(LAST_EXIT_KEY, 0L)
        // A pid of 0 and a maxNum of 0 ask for all the exits the system kept for this package.
        manager.getHistoricalProcessExitReasons(context.packageName, 0, 0)
            .filter(CrashReasonFilter())
            .filter { it.timestamp > last }
            .sortedWith(ExitInfoTimestampComparator())
            .forEach { exit ->
                if (SdkDiagnosisManager.persistCrashRecord(exitRecord(exit))) {
                    // Exits are sorted by ascending timestamp, so each stored mark is newer than
                    // the one before it.
                    prefs.edit().putLong(LAST_EXIT_KEY, exit.timestamp).apply()
                }
            }
    }

    private fun exitRecord(exit: ApplicationExitInfo): String = buildString {
        append("exit time=").append(SdkDiagnosisManager.dateFormat.format(Date(exit.timestamp)))
        append(" reason=").append(exit.reason).append(" pid=").append(exit.pid)
        append(" description=").append(exit.description).append('\n')
        // traceInputStream is null when the system kept no trace. Read errors are swallowed, so
        // the header line is still written.
        runCatching { exit.traceInputStream?.bufferedReader()?.use { append(it.readText()) } }
    }
}
