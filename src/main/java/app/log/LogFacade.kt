/*
 * Static front of the SDK's EventLogger: every call goes to logger, which is the diagnosis logger
 * unless another one is installed.
 */
package app.log

import dns.SdkDiagnosisLogger

object LogFacade {
    @JvmStatic @Volatile var logger: EventLogger = SdkDiagnosisLogger

    @JvmStatic val isEnabled: Boolean get() = logger.isEnabled()

    @JvmStatic fun isVerbose(): Boolean = logger.isVerbose()

    @JvmStatic fun logError(tag: String, msg: String) = logger.logError(tag, msg)

    @JvmStatic fun logInfo(tag: String, msg: String) = logger.logInfo(tag, msg)

    @JvmStatic fun logDebug(tag: String, msg: String) = logger.logDebug(tag, msg)

    @JvmStatic fun logWarn(tag: String, msg: String) = logger.logWarn(tag, msg)

    @JvmStatic fun logNetwork(msg: String) = logger.logNetwork(msg)

    @JvmStatic fun le(tag: String, msg: String) = logError(tag, msg)

    @JvmStatic fun lw(tag: String, msg: String) = logWarn(tag, msg)
}
