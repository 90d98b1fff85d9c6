/*
 * Starts the FT (Guance) analytics SDK and sends what it holds: sdkInit installs it for a dataway
 * URL and client token, with RUM for rumAppId (user actions traced when enableTrack is on) and
 * console logs collected when consoleEnabled is on; sendStat flushes the buffered data.
 */
package co.rendania.stat

import com.ft.sdk.FTLoggerConfig
import com.ft.sdk.FTRUMConfig
import com.ft.sdk.FTSDKConfig
import com.ft.sdk.FTSdk

object FTStatManager {
    @JvmStatic
    fun sdkInit(
        consoleEnabled: Boolean,
        datawayUrl: String,
        clientToken: String,
        rumAppId: String,
        enableTrack: Boolean,
        isDebug: Boolean,
    ) {
        FTSdk.install(FTSDKConfig.builder(datawayUrl, clientToken).setDebug(isDebug))
        FTSdk.initRUMWithConfig(FTRUMConfig().setRumAppId(rumAppId).setEnableTraceUserAction(enableTrack))
        FTSdk.initLogWithConfig(FTLoggerConfig().setEnableConsoleLog(consoleEnabled))
    }

    @JvmStatic
    fun sendStat() {
        FTSdk.flushSyncData()
    }
}
