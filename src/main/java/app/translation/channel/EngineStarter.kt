/*
 * Starts the online listen engine on an AudioSink in one pass. It builds RTC and business
 * parameters, initializes the engine and configures mono audio with the engine's speech listener.
 * It then attaches a listener adapter to the engine's session. The outcome goes back through
 * onSuccess or onError on the main thread. A failure is first written to the diagnosis workflow
 * log.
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

internal class EngineStarter(
    private val audioSink: AudioSink,
    private val context: Context,
    private val config: TmkTransChannelConfig,
    private val engine: ChannelController,
    private val onSuccess: () -> Unit,
    private val onError: (Int, String) -> Unit,
) {
    suspend fun start() {
        // All steps run inside runCatching, so an exception at any step skips the steps after it
        // and goes straight to onFailure.
        runCatching {
            val rtcParams = RtcEngineParams(
                appId = RtcEngineParams.defaultLabel,
            )
            val businessParams = BusinessParams(
                ClientInfo.clientInfo,
                UrlConfig.baseUrl,
                MmkvStore.getString(StringConstants.TOKEN_KEY, KeyConfig.DEFAULT_TOKEN),
            )
            // If initEngine returns false, check throws an IllegalStateException with the
            // decrypted text. That text becomes error.message, so the notifier passes it on
            // instead of its own fallback.
            check(audioSink.initEngine(context, rtcParams, UrlConfig.engineBaseUrl, businessParams, LingCastParams(SdkDiagnosisManager.workflowDir(config.extraParams), SdkDiagnosisManager.workflowLogName()))) {
                StringDecryptor.stringFog.decrypt(byteArrayOf(-103, -75, 14, -98, 125, 102, 109, 55, -11, -84, 18, -106, 84, 98, 125, 55, -11, -87, 18, -107, 30, 110, 112, 42, -95, -4, 6, -104, 87, 107, 123, 39), byteArrayOf(-43, -36, 96, -7, 62, 7, 30, 67))
            }
            // Configuration runs only after a successful init. A null transModeType defaults to
            // LISTEN.
            audioSink.initChannel(
                channelCount = 1,
                transModeType = config.transModeType ?: TransModeType.LISTEN,
                listener = engine.speechListener,
            )
            // With no session, the safe call skips the listener without failing, and onSuccess
            // still fires.
            engine.session?.sessionController = ChannelListenerAdapter(engine)
        }.onSuccess {
            // Both callbacks switch to the main dispatcher, so callers always get them on the main
            // thread, whichever context called start.
            withContext(Dispatchers.Main) {
                onSuccess()
            }
        }.onFailure { error ->
            SdkDiagnosisManager.logWorkflow(config.extraParams, StringDecryptor.stringFog.decrypt(byteArrayOf(126, 44, 67, -105, 3, -87, -35, 36, 119, 43, 74, -103, 46, -83), byteArrayOf(50, 69, 45, -16, 64, -56, -82, 80)), "online listen engine init failed: " + error.message, 'E')
            withContext(Dispatchers.Main) {
                ChannelErrorNotifier(onError, error).notifyError()
            }
        }
    }
}
