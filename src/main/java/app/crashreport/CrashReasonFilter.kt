/*
 * A predicate over ApplicationExitInfo that is true only for ANRs, Java or native crashes and
 * initialization failures. Callers can use it to filter exit records down to failures.
 */
package app.crashreport

internal class CrashReasonFilter : (android.app.ApplicationExitInfo) -> Boolean {
    override fun invoke(exitInfo: android.app.ApplicationExitInfo): Boolean =
        when (exitInfo.reason) {
            android.app.ApplicationExitInfo.REASON_ANR,
            android.app.ApplicationExitInfo.REASON_CRASH,
            android.app.ApplicationExitInfo.REASON_CRASH_NATIVE,
            android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> true
            else -> false
        }
}
