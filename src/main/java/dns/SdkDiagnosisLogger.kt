/*
 * Adapts EventLogger to SdkDiagnosisManager: each log level forwards tag and message to the
 * matching call, errors pass null as the third argument, network messages go to
 * logDiagnosisNetwork, and isVerbose always answers false.
 */
package dns

import app.log.EventLogger
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

object SdkDiagnosisLogger : EventLogger {
    override fun logDebug(tag: String, msg: String) {
        SdkDiagnosisManager.d(tag, msg)
    }

    override fun logInfo(tag: String, msg: String) {
        SdkDiagnosisManager.i(tag, msg)
    }

    override fun logWarn(tag: String, msg: String) {
        SdkDiagnosisManager.w(tag, msg)
    }

    override fun logError(tag: String, msg: String) {
        SdkDiagnosisManager.e(tag, msg, null)
    }

    override fun isEnabled(): Boolean {
        return SdkDiagnosisManager.isEnabled()
    }

    override fun logNetwork(msg: String) {
        SdkDiagnosisManager.logDiagnosisNetwork(msg)
    }

    override fun isVerbose(): Boolean {
        return false
    }
}
