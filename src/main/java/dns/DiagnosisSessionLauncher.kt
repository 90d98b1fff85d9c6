/*
 * Starts a diagnosis logging session for a translation channel config, and keeps the session's
 * identity in the config's mutable extraParams map. startSession first requires an enabled manager
 * with a non-empty root directory. It then reads four string entries from extraParams. If any of
 * them is missing or blank, it builds fresh workflow and channel ids and a per-session directory
 * with workflow and network log files, stores these in extraParams, and logs key=value lines about
 * the config, token, device, thread and network. If all four are present, it reuses the recorded
 * values and creates no files and logs nothing itself.
 */
package dns

import android.os.Build
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.enums.TranslationMode
import app.crypto2.StringDecryptor
import app.secrets.KeyConfig
import app.storage.MmkvStore
import app.strings.StringConstants
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Stateless singleton; all session state lives in the passed config's extraParams and in the
 * manager.
 */
object DiagnosisSessionLauncher {
    /**
     * Exposed as a static method for Java callers. Throws IllegalStateException when diagnosis is
     * off or no root directory is set, so callers must be ready for that.
     */
    @JvmStatic
    fun startSession(manager: SdkDiagnosisManager, config: TmkTransChannelConfig) {
        // One decryptor turns every byte-array pair below into the map keys, tags and messages
        // this method uses.
        val stringFog = StringDecryptor.stringFog
        // Checked before anything else, so no directory or id is created when diagnosis can't
        // record; the message is decrypted only on failure.
        if (!manager.isEnabled() || manager.currentRootDir().isEmpty()) {
            throw IllegalStateException(stringFog.decrypt(byteArrayOf(96, -13, -125, -69, 6, -105, 16, 102, 92, -28, -127, -116, 34, -105, 25, 105, 84, -14, -102, -33, 1, -103, 3, 40, 90, -7, -127, -117, 6, -105, 27, 97, 73, -14, -116), byteArrayOf(51, -105, -24, -1, 111, -10, 119, 8)))
        }
        // A value that isn't a String reads as null through the safe cast, which counts the same
        // as absent in the check below.
        val workflowLogPath = config.extraParams[stringFog.decrypt(byteArrayOf(-70, 98, -42, 83, -69, 51, -94, 85, -83, 84, -64, 91, -89, 55, -73, 80, -79, 124, -24, 88, -70, 59), byteArrayOf(-34, 11, -73, 52, -43, 92, -47, 60))] as? String
        val rootPath = config.extraParams[stringFog.decrypt(byteArrayOf(-16, -110, -74, 9, 4, 41, 64, 52, -25, -92, -96, 1, 24, 45, 85, 49, -5, -116, -120, 10, 3, 52), byteArrayOf(-108, -5, -41, 110, 106, 70, 51, 93))] as? String
        val workflowId = config.extraParams[stringFog.decrypt(byteArrayOf(35, 85, -77, -111, -36, -74, 66, 109, 52, 99, -91, -103, -64, -78, 87, 104, 40, 75, -115, -97, -42), byteArrayOf(71, 60, -46, -10, -78, -39, 49, 4))] as? String
        val channelId = config.extraParams[stringFog.decrypt(byteArrayOf(38, 95, -82, 108, -120, 63, 47, 112, 49, 105, -84, 99, -121, 62, 50, 124, 46, 105, -90, 111), byteArrayOf(66, 54, -49, 11, -26, 80, 92, 25))] as? String
        // All four entries must be non-blank to reuse a session. A single missing or blank value,
        // such as a rootPath of " ", discards the others and starts over. The network log path is
        // not part of this test.
        if (workflowLogPath.isNullOrBlank() || rootPath.isNullOrBlank() || workflowId.isNullOrBlank() || channelId.isNullOrBlank()) {
            // Start a new workflow and record its ids and log paths in extraParams
            val nowDate = manager.dirFormat.format(Date())
            // A UUID string starts with eight hex digits, so take(6) gives six hex characters,
            // e.g. wf_<formatted date>_3f2a9c, with the date from manager.dirFormat.
            val newWorkflowId = "wf_" + nowDate + "_" + UUID.randomUUID().toString().take(6)
            // Eight characters is exactly the UUID's first hex group, e.g. ch_3f2a9c01.
            val newChannelId = "ch_" + UUID.randomUUID().toString().take(8)
            // Lower-cased with Locale.ROOT so the tag doesn't change with the device locale. Falls
            // back from transModeType to scenario, then to a fixed decrypted tag when both are
            // null.
            val modeTag = (config.transModeType?.name?.lowercase(Locale.ROOT) ?:
            config.scenario?.name?.lowercase(Locale.ROOT) ?: stringFog.decrypt(byteArrayOf(23, -68, 37, -54, -93, -78, -46), byteArrayOf(98, -46, 78, -92, -52, -59, -68, -82)))
            // Only TranslationMode.OFFLINE picks the first tag; any other mode, including null,
            // gets the second.
            val runtimeTag = if (config.defaultMode ==
                TranslationMode.OFFLINE) stringFog.decrypt(byteArrayOf(-37, 36, -62, 108, 38, -88, 7), byteArrayOf(-76, 66, -92, 0, 79, -58, 98, 122)) else stringFog.decrypt(byteArrayOf(111, -48, 15, 127, 96, 21), byteArrayOf(0, -66, 99, 22, 14, 112, -7, 88))
            val workflowDir = modeTag + "_" + runtimeTag + "_" + manager.dirFormat.format(Date())
            // The four random hex characters keep two sessions started in the same formatted time
            // slot from sharing a directory, e.g. <root>/<mode>_<runtime>_<date>_9b1e.
            val newRootPath = manager.currentRootDir() + "/" + workflowDir + "_" + UUID.randomUUID().toString().take(4)
            val newWorkflowLogPath = newRootPath + "/workflow.log"
            val newNetworkLogPath = newRootPath + "/network_status.log"
            // Both log files are prepared before any ids are stored or lines logged, so the paths
            // written into extraParams refer to prepared files.
            SdkDiagnosisManager.prepareLogFiles(listOf(File(newWorkflowLogPath), File(newNetworkLogPath)))
            SdkDiagnosisManager.cleanupWorkflowRetentionAsync()
            // The new ids and paths go into extraParams before the first logWorkflow call, and
            // every such call receives that same map.
            config.extraParams.put(stringFog.decrypt(byteArrayOf(123, 41, -76, -62, 98, -110, 62, 39, 108, 31, -94, -54, 126, -106, 43, 34, 112, 55, -118, -52, 104), byteArrayOf(31, 64, -43, -91, 12, -3, 77, 78)), newWorkflowId)
            config.extraParams.put(stringFog.decrypt(byteArrayOf(-4, 60, 104, 17, -8, 104, 26, 21, -21, 10, 126, 25, -28, 108, 15, 16, -9, 34, 86, 18, -1, 117), byteArrayOf(-104, 85, 9, 118, -106, 7, 105, 124)), newRootPath)
            config.extraParams.put(stringFog.decrypt(byteArrayOf(15, 110, -9, 68, -13, 67, 112, 75, 24, 88, -31, 76, -17, 71, 101, 78, 4, 112, -55, 79, -14, 75), byteArrayOf(107, 7, -106, 35, -99, 44, 3, 34)), newWorkflowLogPath)
            config.extraParams.put(stringFog.decrypt(byteArrayOf(83, 56, 127, 112, 19, -126, 0, 115, 68, 14, 112, 114, 9, -102, 28, 104, 92, 14, 114, 120, 26), byteArrayOf(55, 81, 30, 23, 125, -19, 115, 26)), newNetworkLogPath)
            config.extraParams.put(stringFog.decrypt(byteArrayOf(27, 38, -26, 116, 90, -117, 96, 39, 12, 16, -28, 123, 85, -118, 125, 43, 19, 16, -18, 119), byteArrayOf(127, 79, -121, 19, 52, -28, 19, 78)), newChannelId)
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(115, 12, -102, 41, -44, -37, -108, -13), byteArrayOf(36, 67, -56, 98, -110, -105, -37, -92)) , stringFog.decrypt(byteArrayOf(28, 117, -122, -100, 5, 78, -101, 34, 75, 105, -128, -106, 17, 86), byteArrayOf(107, 26, -12, -9, 99, 34, -12, 85)))
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(-18, -52, -35, -23, -65, -82, -45, 106), byteArrayOf(-71, -125, -113, -94, -7, -30, -100, 61)) , "mode=" + modeTag)
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(-75, 108, 111, 107, -29, 31, -80, 60), byteArrayOf(-30, 35, 61, 32, -91, 83, -1, 107)) , "runtime=" + runtimeTag)
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(-83, 100, 30, 99, 127, -4, -89, -91), byteArrayOf(-6, 43, 76, 40, 57, -80, -24, -14)) , "workflow_id=" + newWorkflowId)
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(-92, -72, 56, 61, -79, -105, 24, -124), byteArrayOf(-13, -9, 106, 118, -9, -37, 87, -45)) , "channel_id=" + newChannelId)
            // connect_uid is logged as empty when the config has no room or the room yields no
            // dialog response.
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(83, -107, 53, 37, -21, 117, -101, -41), byteArrayOf(4, -38, 103, 110, -83, 57, -44, -128)) , "connect_uid=" + (config.room?.dialogResponse()?.connectUid ?: ""))
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(-44, 71, 79, 71, -75, -95, 36, 34), byteArrayOf(-125, 8, 29, 12, -13, -19, 107, 117)) , "source_lang=" + config.sourceLang)
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(-70, -127, 52, 66, 108, 38, -11, 100), byteArrayOf(-19, -50, 102, 9, 42, 106, -70, 51)) , "target_lang=" + config.targetLang)
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(123, -21, -7, -74, 108, -91, 48, 83), byteArrayOf(44, -92, -85, -3, 42, -23, 127, 4)) , "sample_rate=" + config.sampleRate)
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(-15, 82, 77, 85, -82, -101, -65, -124), byteArrayOf(-90, 29, 31, 30, -24, -41, -16, -45)) , "channel_num=" + config.channelNum)
            // A null defaultMode or scenario logs as an empty value rather than the text null.
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(108, 106, -1, -84, 51, -117, -78, -62), byteArrayOf(59, 37, -83, -25, 117, -57, -3, -107)) , "translation_mode=" + (config.defaultMode?.name ?: ""))
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(-55, 49, 5, 71, -50, 64, -67, 76), byteArrayOf(-98, 126, 87, 12, -120, 12, -14, 27)) , "scenario=" + (config.scenario?.name ?: ""))
            // Only whether a non-blank token is stored gets logged, never the token itself. Any
            // Throwable from the store reads as false, so a storage failure can't stop the session
            // from starting.
            val tokenReady = try {
                MmkvStore.getString(StringConstants.TOKEN_KEY, KeyConfig.DEFAULT_TOKEN).isNotBlank()
            } catch (e: Throwable) {
                false
            }
            // Read once so the network log and the workflow log record the same type.
            val networkType = manager.currentNetworkType()
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(55, 63, -3, 69, -116, -66, 31, 96), byteArrayOf(96, 112, -81, 14, -54, -14, 80, 55)) , "token_ready=" + tokenReady)
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(98, -126, 98, -106, 12, 7, 2, 5), byteArrayOf(53, -51, 48, -35, 74, 75, 77, 82)) , "device_model=" + Build.MODEL )
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(-58, -126, -83, -38, -45, 22, 24, -88), byteArrayOf(-111, -51, -1, -111, -107, 90, 87, -1)) , "thread_name=" + Thread.currentThread().name)
            manager.logNetwork(config.extraParams, "network environment type=" + networkType)
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(101, 72, 43, 82, -93, 1, -18, -29), byteArrayOf(50, 7, 121, 25, -27, 77, -95, -76)) , "network_type=" + networkType)
            // The timestamp uses dateFormat, unlike the directory and id names, which use
            // dirFormat.
            manager.logWorkflow(config.extraParams, stringFog.decrypt(byteArrayOf(44, -115, -40, -53, 69, -91, 83, -123), byteArrayOf(123, -62, -118, -128, 3, -23, 28, -46)) , "started_at=" + manager.dateFormat.format(Date()))
            SdkDiagnosisManager.WorkflowContext(newWorkflowId, newChannelId, newRootPath, newWorkflowLogPath, newNetworkLogPath)
            // Ends the call here, so the reuse path below runs only when all four entries were
            // present.
            return
        }
        // Reuse the workflow already recorded in extraParams
        val networkLogPath = config.extraParams[stringFog.decrypt(byteArrayOf(-106, -110, -5, 49, -103, 3, -58, 0, -127, -92, -12, 51, -125, 27, -38, 27, -103, -92, -10, 57, -112), byteArrayOf(-14, -5, -102, 86, -9, 108, -75, 105))] as? String ?: ""
        SdkDiagnosisManager.WorkflowContext(workflowId, channelId, rootPath, workflowLogPath,
            networkLogPath
        )
    }
}
