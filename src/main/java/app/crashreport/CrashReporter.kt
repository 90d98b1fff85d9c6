/*
 * Crash records for the diagnosis logs: installed once by SdkDiagnosisManager.init, and handed the
 * crash files that LogFileObserver sees finish in the crash-log directory.
 */
package app.crashreport

import android.content.Context
import java.io.File

internal object CrashReporter {
    fun install(context: Context) {
        TODO("#7: crash records (uncaught handler, ApplicationExitInfo scan, crash-dir watch)")
    }

    fun reportPendingFile(context: Context, file: File) {
        TODO("#7: turn a finished crash file into a crash record")
    }
}
