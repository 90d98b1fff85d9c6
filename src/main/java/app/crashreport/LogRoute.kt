/*
 * Where DiagnosticFilter sends one log line: the workflow log, the network log, or nowhere.
 */
package app.crashreport

enum class LogRoute {
    WORKFLOW,
    NETWORK,
    DROP,
}
