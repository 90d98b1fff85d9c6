/*
 * Tests diagnosis logging. start() signs in with a TmkDiagnosisConfig rooted in a temp directory,
 * and channel() opens a session through DiagnosisSessionLauncher that places the workflow folder
 * and log path into extraParams. Tests then log through SdkDiagnosisManager and read the files
 * back, covering masking, level filtering and capture gates, retention of old folders, rotation,
 * and encrypted logs decoded by DiagnosisReader. Writes go through a background writer, so every
 * read flushes first; start() may be called again within a test to reconfigure.
 */
package co.rendania.translation

import app.crashreport.LogRetentionPolicy
import app.diagnosis.AgoraDiagnosisConfig
import app.crypto.EcKeys
import app.crypto.JweEncoder
import app.crypto.RollingLogWriter
import app.filewriter.LogWriter
import app.filewriter.RotatingFileWriter
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.config.TmkDiagnosisConfig
import co.rendania.translation.config.TmkDiagnosisLevel
import co.rendania.translation.config.TmkTransChannelConfig
import dns.DiagnosisSessionLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class DiagnosisTest : WithStandIns() {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own directory.
     */
    private val root: File = Files.createTempDirectory("diag").toFile()

    private fun start(level: TmkDiagnosisLevel, encrypted: Boolean = false, hostKey: String? = null, audio: Boolean = false) {
        signIn(globalConfig(server.baseUrl()) {
            setDiagnosisConfig(TmkDiagnosisConfig(enabled = true, level = level, rootDirectory = root, audioCaptureEnabled = audio))
                .setDiagnosisEncryptionEnabled(encrypted).setDiagnosisPublicKey(hostKey)
        })
    }

    /** A channel's diagnosis session, as the launcher makes it: its workflow folder and ids in extraParams. */
    private fun channel(): TmkTransChannelConfig =
        TmkTransChannelConfig.Builder().build().also { DiagnosisSessionLauncher.startSession(SdkDiagnosisManager, it) }

    /**
     * Flushes the shared writer before reading, since log lines are written asynchronously.
     */
    private fun File.plain(): String { LogWriter.flushWriter(); return readText() }

    @Test
    fun startWithDiagnosisOnWritesTheChannelsLogsMasked() {
        start(TmkDiagnosisLevel.DIAGNOSTIC)
        assertTrue(SdkDiagnosisManager.isEnabled())
        val params = channel().extraParams
        SdkDiagnosisManager.logWorkflow(params, "Channel", "joined with token=abc123")
        LogWriter.flushWriter()
        val files = SdkDiagnosisManager.latestWorkflowShareableFiles()
        // Sorted by name, so files[0] is the network log and files[1] the workflow log.
        assertEquals(listOf("network_status.log", "workflow.log"), files.map { it.name })
        val workflow = files[1].plain()
        assertTrue(workflow, workflow.contains("workflow_id=wf_"))
        assertTrue(workflow, workflow.contains("joined with token=***"))
        assertFalse(workflow.contains("abc123"))
        assertTrue(files[0].plain().contains("network environment type="))
        // Both logs live in the session's workflow folder.
        assertEquals(params[SdkDiagnosisManager.EXTRA_WORKFLOW_DIR], files[0].parent)
        // The console echo is masked too, and stops when the console is turned off.
        assertTrue(ShadowLog.getLogsForTag("Channel").any { it.msg == "joined with token=***" })
        SdkDiagnosisManager.setConsoleEnabled(false)
        SdkDiagnosisManager.logWorkflow(params, "Quiet", "not echoed")
        // ShadowLog records Log calls, so an empty list for the tag shows nothing was echoed.
        assertTrue(ShadowLog.getLogsForTag("Quiet").isEmpty())
    }

    @Test
    fun levelsFilterWorkflowLinesAndGateAudioDumps() {
        for (level in TmkDiagnosisLevel.values()) {
            start(level, audio = true)
            val params = channel().extraParams
            SdkDiagnosisManager.logWorkflow(params, "T", "debug-line", 'D')
            SdkDiagnosisManager.logWorkflow(params, "T", "warn-line", 'W')
            val log = File(params[SdkDiagnosisManager.EXTRA_WORKFLOW_LOG] as String).plain()
            // Only ESSENTIAL drops D lines; W lines pass at every level.
            assertEquals(level != TmkDiagnosisLevel.ESSENTIAL, log.contains("debug-line"))
            assertTrue(log.contains("warn-line"))
            // PCM capture only at TRACE with audio capture on.
            val dump = SdkDiagnosisManager.createAudioDumpStream(params, "mic.pcm", 16000, 1)
            // The PCM stream is null unless the level is TRACE and audio capture is on.
            assertEquals(level == TmkDiagnosisLevel.TRACE, dump != null)
            dump?.use { it.write(byteArrayOf(1, 2, 3, 4)) }
            // The RTC engine's debug parameters too, while its log config follows the diagnosis switch.
            val rtc = AgoraDiagnosisConfig.create { throw it }
            assertEquals(level == TmkDiagnosisLevel.TRACE, rtc.enabled && rtc.rtcDebugEngineParameters.size == 3)
            if (dump != null) assertEquals(4L, File(params[SdkDiagnosisManager.EXTRA_WORKFLOW_DIR] as String, "mic.pcm").also { LogWriter.flushWriter() }.length())
        }
    }

    @Test
    fun retentionDropsOldWorkflowFoldersByLevel() {
        val now = System.currentTimeMillis()
        val day = TimeUnit.DAYS.toMillis(1)
        // Folder i was last modified i days plus 30 minutes ago (day / 48), so old0 is 30 minutes
        // old and old11 about 11 days.
        val dirs = (0 until 12).map { i -> File(root, "old$i").apply { mkdirs(); setLastModified(now - i * day - day / 48) } }
        // ESSENTIAL selects only old10 and old11; DIAGNOSTIC keeps old0 and old1; TRACE keeps old0
        // to old3.
        assertEquals(dirs.takeLast(2).toSet(), LogRetentionPolicy.selectFilesToDelete(TmkDiagnosisLevel.ESSENTIAL, dirs, now).toSet())
        assertEquals(dirs.drop(2).toSet(), LogRetentionPolicy.selectFilesToDelete(TmkDiagnosisLevel.DIAGNOSTIC, dirs, now).toSet())
        assertEquals(dirs.drop(4).toSet(), LogRetentionPolicy.selectFilesToDelete(TmkDiagnosisLevel.TRACE, dirs, now).toSet())
        // A new channel session cleans the root by the level's rule.
        start(TmkDiagnosisLevel.TRACE)
        channel()
        LogWriter.flushWriter()
        // Only the prepared folders are checked, so the session's own new folder does not affect
        // the comparison.
        assertEquals(dirs.take(4).map { it.name }.toSet(), dirs.filter { it.exists() }.map { it.name }.toSet())
    }

    @Test
    fun plainLogsRotateAtTheirLimit() {
        val file = File(root, "workflow.log")
        // The 200-byte limit is the one checked on the file's length below.
        val writer = RotatingFileWriter(200, 16)
        repeat(30) { writer.writeLine(file, "line $it of the workflow") }
        assertTrue(writer.awaitFlush(5_000))
        // After rotation the folder holds the current file and one backup.
        assertEquals(2, root.listFiles()!!.size)
        assertTrue(file.length() <= 200)
        // ESSENTIAL trims the oldest fifth of the lines in place instead.
        root.listFiles()!!.forEach { it.delete() }
        writer.trimOnRotate.set(true)
        repeat(30) { writer.writeLine(file, "line $it of the workflow") }
        assertTrue(writer.awaitFlush(5_000))
        assertEquals(listOf(file), root.listFiles()!!.toList())
        // Trimming drops the oldest lines, so the newest line still ends the file.
        assertTrue(file.readText().endsWith("line 29 of the workflow\n"))

        // A drain that finds the worker's one-task queue full takes the queued task's place.
        val busy = RotatingFileWriter(200, 1)
        val running = CountDownLatch(1)
        val release = CountDownLatch(1)
        // This task blocks the worker until release, so the next task stays in the one-slot queue.
        busy.submitTask { running.countDown(); release.await() }
        running.await()
        busy.submitTask {}
        val kept = File(root, "kept.log")
        busy.writeLine(kept, "kept")
        release.countDown()
        // Polls until the file has content, for up to 3 seconds.
        await(AtomicReference(Unit), 3_000) { kept.length() > 0 }
        assertEquals("kept\n", kept.readText())
    }

    @Test
    fun encryptedLogsReadBackWithARecipientsPrivateKey() {
        val host = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(EcKeys.curveName)) }.generateKeyPair()
        // The host key is passed as Base64 of its X.509 encoding.
        val hostKey = Base64.getEncoder().encodeToString(host.public.encoded)
        start(TmkDiagnosisLevel.DIAGNOSTIC, encrypted = true, hostKey = hostKey)
        val kid = EcKeys.hostFingerprint(EcKeys.encodePoint(host.public as ECPublicKey))
        // Two recipients: the built-in one and the host key.
        assertEquals(2, SdkDiagnosisManager.recipientKids().size)
        assertTrue(kid in SdkDiagnosisManager.recipientKids())
        val params = channel().extraParams
        SdkDiagnosisManager.logWorkflow(params, "Channel", "secret line token=abc123")
        SdkDiagnosisManager.flushPendingWrites()
        val file = File(params[SdkDiagnosisManager.EXTRA_WORKFLOW_LOG] as String)
        // ISO_8859_1 maps every byte to one char, so the raw bytes can be searched for plain text.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("secret line"))
        val text = DiagnosisReader.readBack(file, kid, host)
        assertTrue(text, text.contains("workflow_id=wf_") && text.contains("secret line token=***"))

        // Rotation: a full encrypted file moves to .1 and a new one starts with its own header.
        val writer = RollingLogWriter(File(root, "big.log"), recipientsOf(hostKey), "big", 2_000, 2)
        // Each record is over a thousand characters of UUIDs and is flushed on its own, so the
        // 2,000-byte limit is passed several times and rotation happens.
        repeat(40) { writer.writeText("record $it " + List(30) { UUID.randomUUID() } + "\n"); writer.flush() }
        writer.close()
        val backup = File(root, "big.log.1")
        assertTrue(backup.exists() && File(root, "big.log").length() <= 2_000)
        assertTrue(DiagnosisReader.readBack(backup, kid, host).contains("record "))

        // A bad host key gets the code's warning, and only the built-in recipient remains.
        start(TmkDiagnosisLevel.DIAGNOSTIC, encrypted = true, hostKey = "not-a-key")
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("host diagnosis public key rejected") })
        // The rejected key is dropped, leaving one recipient.
        assertEquals(1, SdkDiagnosisManager.recipientKids().size)
    }

    /**
     * Builds recipients from the current root with the default limit and deflate; the !! throws if
     * the build yields no config.
     */
    private fun recipientsOf(hostKey: String) =
        app.crypto.DiagnosisRecipients.build(SdkDiagnosisManager.currentRootDir(), app.crypto.DiagnosisRecipients.DEFAULT_LIMIT, hostKey, JweEncoder.deflateCompression).config!!
}
