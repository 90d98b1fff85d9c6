/*
 * Initializes the online translation engine on an audio sink, then opens a channel, and reports
 * the outcome through callbacks on the main thread. Every setup step runs inside runCatching, so
 * any thrown failure becomes the error path. That path includes a false result from initEngine. On
 * failure the message is logged to the diagnosis workflow and passed to onError. onReady fires
 * only after the listener bridge is set and the channel is open.
 */
package app.translation.channel

import android.content.Context
import app.client.ClientInfo
import app.config.UrlConfig
import app.crypto2.StringDecryptor
import app.diagnosis2.AudioSink
import app.net.RtcEngineParams
import app.secrets.KeyConfig
import app.storage.MmkvStore
import app.strings.StringConstants
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.common.enums.TransModeType
import co.rendania.sdk.common.models.BusinessParams
import co.rendania.sdk.common.models.LingCastParams
import co.rendania.translation.config.TmkTransChannelConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TranslationChannelEngine.onlineEngineInit(
    audioSink: AudioSink,
    context: Context,
    config: TmkTransChannelConfig,
    onReady: () -> Unit,
    onError: (Int, String) -> Unit,
) {
    val failure = runCatching {
        val rtc = RtcEngineParams(appId = RtcEngineParams.defaultLabel)
        val ok = audioSink.initEngine(
            context = context,
            rtcEngineParams = rtc,
            urlBase = UrlConfig.engineBaseUrl,
            businessParams = BusinessParams(
                ClientInfo.clientInfo,
                UrlConfig.baseUrl,
                MmkvStore.getString(StringConstants.TOKEN_KEY, KeyConfig.DEFAULT_TOKEN),
            ),
            lingCastParams = LingCastParams(
                SdkDiagnosisManager.workflowDir(config.extraParams),
                SdkDiagnosisManager.workflowLogName(),
            ),
        )
        // A false result is turned into a thrown exception, so it takes the same logging and
        // onError path as any other failure.
        if (!ok) {
            error(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        57, 2, -12, -118, 66, -60, -63, 21, 85, 27, -24, -126, 107, -64, -47, 21,
                        85, 30, -24, -127, 33, -52, -36, 8, 1, 75, -4, -116, 104, -55, -41, 5,
                    ),
                    byteArrayOf(117, 107, -102, -19, 1, -91, -78, 97),
                )
            )
        }

        // Hand engine events to the bridge, then open the channel in the configured mode.
        session?.sessionController = ChannelListenerBridge(this)
        // A null mode in the config falls back to one-to-one.
        val mode = config.transModeType ?: TransModeType.ONE_TO_ONE
        audioSink.initChannel(2, mode, speechListener)
    }.exceptionOrNull()

    // exceptionOrNull gives null only when every step in the block finished without throwing.
    if (failure == null) {
        withContext(Dispatchers.Main) { onReady() }
    } else {
        SdkDiagnosisManager.logWorkflow(
            config.extraParams,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-28, -83, -37, -53, 7, -15, -17, 6, -19, -86, -46, -59, 42, -11),
                byteArrayOf(-88, -60, -75, -84, 68, -112, -100, 114),
            ),
            "online one-to-one engine init failed: " + failure.message,
            'E',
        )
        // Reported as an engine init failure (2001114), as the listen engine reports it.
        withContext(Dispatchers.Main) { invokeErrorCallback(onError, failure) }
    }
}
