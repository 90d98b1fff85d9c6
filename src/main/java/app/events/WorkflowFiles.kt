/*
 * Sets up a per-session working directory and writes captured audio into it. prepareWorkflow takes
 * the directory from the params or builds one under the diagnosis root, creates it, stores it in
 * currentDir, binds it to the diagnosis manager and gives each AudioSource a path inside it.
 * appendAudio runs only while audio capture is enabled, and resolveFilePath returns an empty path
 * until prepareWorkflow has set currentDir. So prepareWorkflow must be called before audio is
 * written to disk.
 */
package app.events

import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.sdk.common.enums.TransModeType
import co.rendania.sdk.common.models.LingCastParams
import app.crypto2.StringDecryptor
import app.filewriter.PcmFileNamer
import com.blankj.utilcode.util.FileUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object WorkflowFiles {

    /**
     * Volatile so that a directory set by prepareWorkflow is seen by threads that call
     * appendAudio.
     */
    @JvmField @Volatile var currentDir = ""

    private val stringFog = StringDecryptor.stringFog

    @JvmStatic
    fun appendAudio(source: AudioSource, data: ByteArray, sampleRate: Int, channels: Int, fileNamePrefix: String) {
        if (!SdkDiagnosisManager.isAudioCaptureEnabled()) return
        // Input and TTS output get a file name built from the session parameters; other sources use their own path.
        val path = when (source) {
            AudioSource.INPUT_AUDIO -> resolveFilePath(stringFog.decrypt(byteArrayOf(), byteArrayOf(-42,28,7,-124,-76,-67,-22,-78)), sampleRate, channels, fileNamePrefix)
            AudioSource.OUTPUT_TTS_AUDIO -> resolveFilePath(stringFog.decrypt(byteArrayOf(), byteArrayOf(-20,34,-44,-37,124,8,72,72)), sampleRate, channels, fileNamePrefix)
            else -> source.path
        }
        // An empty path means the bytes are dropped. This happens when no workflow is prepared
        // yet, or for NOT_SAVED, which prepareWorkflow sets to an empty path.
        if (path.isEmpty()) return
        SdkDiagnosisManager.appendAudioBytes(File(path), data)
    }

    @JvmStatic
    fun resolveFilePath(tag: String, sampleRate: Int, channels: Int, fileNamePrefix: String): String {
        if (currentDir.isEmpty()) return ""
        return File(currentDir, PcmFileNamer.buildFileName(tag, sampleRate, channels, fileNamePrefix)).absolutePath
    }

    @JvmStatic
    fun prepareWorkflow(params: LingCastParams, translationMode: TransModeType, workflowFileName: String) {
        // A directory given by the caller wins. Otherwise a new directory name is built from the
        // root, a timestamp, the mode and workflowFileName.
        val dirPath = if (params.getWorkflowDirPath().isNotEmpty()) {
            params.getWorkflowDirPath()
        } else {
            val logDir = SdkDiagnosisManager.currentRootDir()
            val fullDir = if (logDir.endsWith(stringFog.decrypt(byteArrayOf(110), byteArrayOf(65,-119,27,-55,7,-40,22,-66)))) logDir
            else "$logDir/"
            val timestamp = SimpleDateFormat(stringFog.decrypt(byteArrayOf(), byteArrayOf())).format(Date())
            // Locale.ROOT keeps the directory name the same whatever the device locale is.
            val modeDir = translationMode.name.lowercase(Locale.ROOT)
            "$fullDir$timestamp-$modeDir-$workflowFileName"
        }
        FileUtils.createOrExistsDir(dirPath)
        currentDir = dirPath
        SdkDiagnosisManager.bindLingCastWorkflow(dirPath, params.getWorkflowLogFileName())
        SdkDiagnosisManager.d(stringFog.decrypt(byteArrayOf(), byteArrayOf()), "workflow directory ready path=$dirPath")

        // Only sources other than INPUT_AUDIO and OUTPUT_TTS_AUDIO use these stored paths in
        // appendAudio. Those two get their names from resolveFilePath.
        AudioSource.INPUT_AUDIO.updatePath("$dirPath/input_audio.pcm")
        AudioSource.OUTPUT_TTS_AUDIO.updatePath("$dirPath/output_tts_audio.pcm")
        AudioSource.NOT_SAVED.updatePath("")
        // Falls back to a fixed name when the params give an empty log file name.
        AudioSource.WORKFLOW_FILE.updatePath("$dirPath/${params.getWorkflowLogFileName().ifEmpty { stringFog.decrypt(byteArrayOf(-98, 117, 58, -70, 16, 64, -33, -37, -57, 118, 39, -74), byteArrayOf(-23, 26, 72, -47, 118, 44, -80, -84)) }}")
    }
}
