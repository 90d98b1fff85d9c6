/*
 * Decides, per diagnosis level, which log lines SdkDiagnosisManager writes to its files and where:
 * the sdk log, the workflow log or the network log.
 */
package app.crashreport

import co.rendania.translation.config.TmkDiagnosisLevel

internal object DiagnosticFilter {
    /** True when a line with this tag and message belongs in the sdk log. */
    fun matchesTagPair(tag: String, msg: String): Boolean =
        TODO("#7: which tag/message pairs go to the sdk log")

    /** Routes a workflow log line of the given logcat level ('D', 'I', 'W', 'E'). */
    fun classifyMessage(level: TmkDiagnosisLevel, tag: String, msg: String, logLevel: Char): LogRoute =
        TODO("#7: route a workflow line to the workflow log, the network log or nowhere by diagnosis level")

    /** True when a network line is written at this diagnosis level. */
    fun shouldLog(level: TmkDiagnosisLevel, msg: String): Boolean =
        TODO("#7: which network lines are written at each diagnosis level")

    /** The prefix put before a workflow line that has none of its own. */
    fun workflowPrefix(logLevel: Char, tag: String, msg: String): String =
        TODO("#7: the prefix of a workflow log line")
}
