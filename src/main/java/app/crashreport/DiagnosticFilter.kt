/*
 * Decides, per diagnosis level, which log lines SdkDiagnosisManager writes to its files and where:
 * the sdk log, the workflow log or the network log.
 */
package app.crashreport

import co.rendania.translation.config.TmkDiagnosisLevel

internal object DiagnosticFilter {
    /** True when a line with this tag and message belongs in the sdk log: any line with text. */
    fun matchesTagPair(tag: String, msg: String): Boolean =
        msg.isNotBlank()

    /**
     * Routes a workflow log line of the given logcat level ('D', 'I', 'W', 'E'): ESSENTIAL keeps
     * info, warnings and errors; DIAGNOSTIC and TRACE keep debug lines too. Blank lines are dropped.
     */
    fun classifyMessage(level: TmkDiagnosisLevel, tag: String, msg: String, logLevel: Char): LogRoute = when {
        msg.isBlank() -> LogRoute.DROP
        level == TmkDiagnosisLevel.ESSENTIAL && logLevel == 'D' -> LogRoute.DROP
        else -> LogRoute.WORKFLOW
    }

    /** True when a network line is written at this diagnosis level: at every level, if it has text. */
    fun shouldLog(level: TmkDiagnosisLevel, msg: String): Boolean =
        msg.isNotBlank()

    /** The prefix put before a workflow line that has none of its own: the tag, as LogWriter marks lines, and the level. */
    fun workflowPrefix(logLevel: Char, tag: String, msg: String): String =
        "\u3010" + tag.ifBlank { "Default" } + "\u3011 " + logLevel
}
