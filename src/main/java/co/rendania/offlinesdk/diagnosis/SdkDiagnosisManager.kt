/*
 * Collects the SDK's diagnostic logs on disk and echoes them to logcat. `init` reads a
 * `TmkDiagnosisConfig`, resolves the root directory and can build `DiagnosisRecipients`. When
 * recipients exist, every file write goes through cached `OpenStreams` writers; otherwise it goes
 * through `LogWriter`, or through direct file appends for crash records. Log calls are routed in
 * three ways: SDK-wide lines go to `SDK_LOG_FILE` in the root, lines for the bound LingCast
 * workflow go to the directory set by `bindLingCastWorkflow`, and extraParams-based calls write to
 * the paths carried in their map. `DiagnosticFilter` decides per line whether and where it is
 * kept. Background tasks trim old workflow directories by retention policy and free disk space
 * when less than 200 MiB is usable.
 */
package co.rendania.offlinesdk.diagnosis

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import app.crashreport.CrashReporter
import app.crashreport.DiagnosticFilter
import app.crashreport.FileModifiedTimeComparator
import app.crashreport.FileRecencyComparator
import app.crashreport.LogRetentionPolicy
import app.crashreport.LogRoute
import app.crashreport.SensitiveDataMasker
import app.crashreport.ThreadGuard
import app.crypto.DiagnosisRecipients
import app.crypto.GuardedOutputStream
import app.crypto.JweEncoder
import app.crypto.OpenStreams
import app.crypto.PathSuffixes
import app.crypto2.StringDecryptor
import app.filewriter.FileOutputSink
import app.filewriter.LogWriter
import co.rendania.translation.config.TmkDiagnosisConfig
import co.rendania.translation.config.TmkDiagnosisLevel
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object SdkDiagnosisManager {

    /**
     * Directory name created under the app's filesDir and used as the log root when the config
     * gives no rootDirectory.
     */
    private val DEFAULT_ROOT_DIR = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-66, -1, -114, -90, 62, -42, 118, 74, -93, -12, -106, -112, 41),
        byteArrayOf(-51, -101, -27, -7, 90, -65, 23, 45),
    )

    // Subdirectory of the root that holds the Agora RTC/RTM logs; never treated as a workflow dir.
    private val AGORA_LOG_DIR = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())
    private val AGORA_RTC_LOG_FILE = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())
    private val AGORA_RTM_LOG_FILE = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())

    /**
     * Name of the SDK-wide log inside rootDir, written by logSdk, logSdkEvent and the fallback
     * branch of logDiagnosisNetwork, and looked up by sdkLogFile.
     */
    @JvmField
    val SDK_LOG_FILE: String = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())

    /**
     * Default per-workflow log name, used by bindLingCastWorkflow when it gets no usable name and
     * restored by clearLingCastWorkflow.
     */
    @JvmField
    val WORKFLOW_LOG_FILE: String = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())

    /**
     * File name of the network log inside the bound workflow directory, used by logLingCast,
     * logLingCastNetwork, logAgoraAudioLoss and logDiagnosisNetwork.
     */
    @JvmField
    val NETWORK_LOG_FILE: String = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())

    @JvmField
    val EXTRA_WORKFLOW_ID: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-127, 39, 114, 121, -1, -46, 29, 58, -106, 17, 100, 113, -29, -42, 8, 63, -118, 57, 76, 119, -11),
        byteArrayOf(-27, 78, 19, 30, -111, -67, 110, 83),
    )

    /**
     * extraParams key whose String value is the workflow directory; workflowDir and
     * createAudioDumpStream read it, and a missing or non-String value counts as absent.
     */
    @JvmField
    val EXTRA_WORKFLOW_DIR: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-4, 14, 13, 71, -75, -105, 10, -69, -21, 56, 27, 79, -87, -109, 31, -66, -9, 16, 51, 68, -78, -118),
        byteArrayOf(-104, 103, 108, 32, -37, -8, 121, -46),
    )

    /**
     * extraParams key whose String value is the full path of the workflow log; logWorkflow and
     * logWorkflowEvent write nothing to that log when it is missing or not a String.
     */
    @JvmField
    val EXTRA_WORKFLOW_LOG: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(112, 92, -91, 8, 98, -17, 111, -14, 103, 106, -77, 0, 126, -21, 122, -9, 123, 66, -101, 3, 99, -25),
        byteArrayOf(20, 53, -60, 111, 12, -128, 28, -101),
    )

    /**
     * extraParams key whose String value is the full path of the network log, used by the NETWORK
     * route of logWorkflow and by logNetwork.
     */
    @JvmField
    val EXTRA_NETWORK_LOG: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-107, 116, -99, 25, -87, -51, 65, 24, -126, 66, -110, 27, -77, -43, 93, 3, -102, 66, -112, 17, -96),
        byteArrayOf(-15, 29, -4, 126, -57, -94, 50, 113),
    )

    @JvmField
    val EXTRA_CHANNEL_ID: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(11, 83, -67, 26, 33, 97, -70, -70, 28, 101, -65, 21, 46, 96, -89, -74, 3, 101, -75, 25),
        byteArrayOf(111, 58, -36, 125, 79, 14, -55, -45),
    )

    /**
     * Name of the crash record file in rootDir; persistCrashRecord checks it for emptiness before
     * writing.
     */
    internal val CRASH_LOG_FILE: String = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())

    /**
     * Timestamp format with the device's default locale, used for the initialized_at header line;
     * the same instance is shared by every caller.
     */
    val dateFormat = SimpleDateFormat(
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(103, 31, 18, 34, -15, 14, -89, -57, 122, 2, 75, 19, -108, 121, -121, -121, 36, 21, 24, 117, -113, 16, -71),
            byteArrayOf(30, 102, 107, 91, -36, 67, -22, -22),
        ),
        Locale.getDefault(),
    )
    /**
     * Date format for the date part of the session id logged once by init.
     */
    val dirFormat = SimpleDateFormat(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()), Locale.getDefault())

    /**
     * Absolute log root; it is empty while diagnosis is disabled or before a successful init, and
     * logSdk, logSdkEvent and persistCrashRecord use that emptiness as their off switch.
     */
    @Volatile
    private var rootDir: String = ""

    /**
     * Application context kept only so that currentNetworkType can reach ConnectivityManager.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Starts out true, so workflow-scoped calls can write before init runs if a workflow directory
     * or extraParams paths are already given.
     */
    @Volatile
    private var enabled: Boolean = true

    @Volatile
    private var diagnosisLevel: TmkDiagnosisLevel = TmkDiagnosisLevel.ESSENTIAL

    /**
     * The raw config flag; isAudioCaptureEnabled additionally requires enabled and the TRACE
     * level.
     */
    @Volatile
    private var audioCaptureEnabled: Boolean = false

    @Volatile
    private var consoleEnabled: Boolean = true

    /**
     * Directory of the bound LingCast workflow; empty means no workflow is bound, and the
     * logLingCast family then writes no workflow or network files.
     */
    @Volatile
    private var workflowDirPath: String = ""

    @Volatile
    private var workflowLogFileName: String = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())

    /**
     * Recipients for encrypted output; non-null switches every write path to OpenStreams writers,
     * and null means plain files.
     */
    @Volatile
    private var encryption: DiagnosisRecipients? = null

    /**
     * Set while the disk cleanup thread runs, so that repeated init calls start at most one thread
     * at a time.
     */
    private val diskCleanupRunning = AtomicBoolean(false)

    /**
     * Makes the device and session header print only once per process, even when init is called
     * again.
     */
    private val initLogged = AtomicBoolean(false)
    /**
     * Serialises the plain crash-record path, so that rotation and append do not interleave
     * between threads.
     */
    private val fileLock = Any()

    /**
     * Groups a workflow's id, channel id, directory and the paths of its workflow and network
     * logs.
     */
    data class WorkflowContext(
        val workflowId: String,
        val channelId: String,
        val dir: String,
        val workflowLog: String,
        val networkLog: String,
    )

    /**
     * Order matters here. Level and flag state is stored and open streams are closed even when
     * diagnosis ends up disabled. Encryption is resolved before the root directory, so a recipient
     * build without a config disables everything and returns before any directory, crash reporter
     * or cleanup thread is set up. Header lines are written after rootDir is set, so they can
     * reach the SDK log.
     */
    fun init(
        context: Context,
        enabled: Boolean = true,
        consoleEnabled: Boolean = true,
        diagnosisConfig: TmkDiagnosisConfig = TmkDiagnosisConfig(enabled = enabled),
        sdkVersion: String = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-34, 60, 10, -64, -14, -125, 34),
            byteArrayOf(-85, 82, 97, -82, -99, -12, 76, 112),
        ),
        appVersion: String = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-123, -74, -13, 14, 32, -23, 61),
            byteArrayOf(-16, -40, -104, 96, 79, -98, 83, -80),
        ),
        serviceEnvironment: String = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-119, 105, -70, 20, 109, -111, 41),
            byteArrayOf(-4, 7, -47, 122, 2, -26, 71, 48),
        ),
        encryptionEnabled: Boolean = true,
        hostPublicKey: String? = null,
    ) {
        this.enabled = diagnosisConfig.enabled
        diagnosisLevel = diagnosisConfig.level
        audioCaptureEnabled = diagnosisConfig.audioCaptureEnabled
        // Writer trimming on rotation is switched on only for the ESSENTIAL level and switched off
        // for every other level.
        LogWriter.writer.trimOnRotate.set(diagnosisConfig.level == TmkDiagnosisLevel.ESSENTIAL)
        this.consoleEnabled = consoleEnabled
        appContext = context.applicationContext
        // Closes cached writers, so that none opened under earlier settings is reused after the
        // reconfiguration.
        OpenStreams.closeAll()
        if (!this.enabled) {
            rootDir = ""
            encryption = null
            return
        }
        // Warnings from the recipient build are only printed to logcat; a missing config is
        // treated as fatal for diagnosis as a whole, and the manager does not fall back to plain
        // logs.
        encryption = if (encryptionEnabled) {
            val built = DiagnosisRecipients.Factory.build(
                name = sdkVersion,
                limit = DiagnosisRecipients.DEFAULT_LIMIT,
                hostPublicKey = hostPublicKey,
                compression = JweEncoder.deflateCompression,
            )
            built.warnings.forEach { warning ->
                Log.w(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-45, 103, 127, 51, -24, -32, -85, 85, -17, 112, 125, 4, -52, -32, -94, 90, -25, 102, 102),
                        byteArrayOf(-128, 3, 20, 119, -127, -127, -52, 59),
                    ),
                    warning,
                )
            }
            built.config ?: run {
                Log.e(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-128, -67, -27, -52, -64, -9, 103, 73, -68, -86, -25, -5, -28, -9, 110, 70, -76, -68, -4),
                        byteArrayOf(-45, -39, -114, -120, -87, -106, 0, 39),
                    ),
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(
                            -26, 53, 50, 40, 36, -57, 115, 49, -15, 124, 54, 33, 41, -38, 121, 40,
                            -10, 53, 60, 33, 106, -35, 110, 57, -12, 61, 58, 35, 43, -54, 108, 61,
                            -82, 124, 55, 38, 57, -55, 98, 52, -21, 50, 52, 111, 46, -63, 115, 51,
                            -94, 48, 60, 40, 45, -63, 110, 63,
                        ),
                        byteArrayOf(-126, 92, 83, 79, 74, -88, 0, 88),
                    ),
                )
                this.enabled = false
                rootDir = ""
                return
            }
        } else {
            null
        }
        // An explicit rootDirectory from the config wins; otherwise DEFAULT_ROOT_DIR under the
        // app's filesDir is used, and ensureDir creates it and returns its absolute path.
        val root = diagnosisConfig.rootDirectory ?: File(context.filesDir, DEFAULT_ROOT_DIR)
        rootDir = ensureDir(root.absolutePath)
        CrashReporter.install(context.applicationContext)
        // Disk cleanup runs on its own daemon thread, so init does not wait on directory walks.
        startCleanupThread(File(rootDir))
        // The compareAndSet flips the flag on the first enabled init, so later inits skip the
        // whole header block.
        if (initLogged.compareAndSet(false, true)) {
            val now = System.currentTimeMillis()
            val date = dirFormat.format(Date(now))
            // The session id is "sdk_", the dirFormat date, "_" and the first six characters of a
            // random UUID; for a UUID starting "3f2a9c1e-" the suffix is "3f2a9c".
            val sessionId = "sdk_${date}_${UUID.randomUUID().toString().take(6)}"
            val tag = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(36, 48, -47, 56, -107, 31, 5, -2))
            logSdk(
                tag,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        -102, 90, -15, 110, -30, 41, -116, 16, -20, 71, -97, 22, -116, 90, -106, 27,
                        -23, 71, -97, 7, -98, 91, -117, 116, -102, 90, -15, 110, -30,
                    ),
                    byteArrayOf(-89, 103, -52, 83, -33, 9, -33, 84),
                ),
            )
            logSdk(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(104, -50, 87, 57, 55, 99, -86, -116)), "sdk_session_id=$sessionId")
            logSdk(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(80, 107, 97, 93, -78, -124, -30, -4)), "sdk_version=$sdkVersion")
            logSdk(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(61, -122, -37, -85, 29, 106, 10, -126)), "app_version=$appVersion")
            logSdk(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(60, -45, -108, 84, 75, -121, 27, -79)),
                "log_encrypted=${encryption != null}",
            )
            // Recipient ids are logged only when encryption is active, joined with the separator
            // string.
            encryption?.let {
                logSdk(
                    StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                    "log_recipients=" + it.recipientIds.joinToString(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())),
                )
            }
            logSdk(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()), "device_model=${Build.MODEL}")
            logSdk(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()), "manufacturer=${Build.MANUFACTURER}")
            logSdk(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                "os_version=Android ${Build.VERSION.RELEASE}",
            )
            logSdk(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()), "api_level=${Build.VERSION.SDK_INT}")
            logSdk(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                "service_environment=$serviceEnvironment",
            )
            logSdk(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                "cpu_architecture=" + Build.SUPPORTED_ABIS.firstOrNull().orEmpty(),
            )
            logSdk(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                "process_name=" + context.packageName,
            )
            // If the app label cannot be loaded, the exception is swallowed and a fixed fallback
            // label is logged instead.
            logSdk(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                "app_name=" +
                    runCatching {
                        context.applicationInfo
                            .loadLabel(context.packageManager).toString()
                    }.getOrDefault(
                        StringDecryptor.stringFog.decrypt(
                            byteArrayOf(59, -39, 26, 114, 124, -117, -59),
                            byteArrayOf(78, -73, 113, 28, 19, -4, -85, -86),
                        ),
                    ),
            )
            logSdk(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                "network_type=" + currentNetworkType(),
            )
            logDiagnosisConfig()
            logSdk(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                "log_root_dir=$rootDir",
            )
            logSdk(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                "initialized_at=" + dateFormat.format(Date(now)),
            )
            logSdk(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        2, -38, -128, -25, 125, -57, -96, 126, 116, -57, -18, -97, 19, -76, -70, 117,
                        113, -57, -17, -97, 1, -93, -86, 26, 2, -38, -128, -25, 125,
                    ),
                    byteArrayOf(63, -25, -67, -38, 64, -25, -13, 58),
                ),
            )
        }
    }

    fun currentRootDir(): String = rootDir

    fun isEnabled(): Boolean = enabled

    /**
     * True only when all three hold: diagnosis enabled, level TRACE and the capture flag set; with
     * ESSENTIAL or any other level, audio is never captured.
     */
    fun isAudioCaptureEnabled(): Boolean = enabled && diagnosisLevel == TmkDiagnosisLevel.TRACE && audioCaptureEnabled

    /**
     * Rebuilds a config from the live fields; a blank rootDir becomes a null rootDirectory rather
     * than File("").
     */
    fun currentDiagnosisConfig(): TmkDiagnosisConfig = TmkDiagnosisConfig(
        enabled = enabled,
        level = diagnosisLevel,
        rootDirectory = rootDir.takeIf { it.isNotBlank() }?.let(::File),
        audioCaptureEnabled = audioCaptureEnabled,
    )

    fun isConsoleEnabled(): Boolean = consoleEnabled

    fun isEncryptionEnabled(): Boolean = encryption != null

    /**
     * Empty when encryption is off.
     */
    fun recipientKids(): List<String> = encryption?.recipientIds ?: emptyList()

    /**
     * Flushes all cached encrypted writers so that buffered bytes reach disk
     * before the log files are read or shared.
     *
     * No-op when encryption is disabled.
     */
    fun flushPendingWrites() {
        // Plain writes go through LogWriter, which this method does not touch, so only the cached
        // encrypted writers and their files are flushed.
        if (encryption == null) return
        synchronized(OpenStreams.lock) {
            // Each flush is wrapped in runCatching, so one failing stream does not stop the rest
            // from being flushed; holding OpenStreams.lock keeps the maps stable during the loop.
            OpenStreams.writers.values.forEach { runCatching { it.flush() } }
            OpenStreams.files.keys.forEach { runCatching { it.flush() } }
        }
    }

    /**
     * Null when diagnosis is disabled, no root is set, or the path is not an existing directory.
     */
    fun currentRootDirectory(): File? {
        if (!enabled || rootDir.isBlank()) return null
        val dir = File(rootDir)
        return dir.takeIf { it.exists() && it.isDirectory }
    }

    /**
     * Flushes encrypted writers first, so the file returned reflects every line written so far.
     */
    fun sdkLogFile(): File? {
        ThreadGuard.check()
        flushPendingWrites()
        val root = currentRootDirectory() ?: return null
        val plainName = SDK_LOG_FILE
        // With encryption the name from PathSuffixes.normalizeSuffix is tried first and the plain
        // name second; the first candidate that exists as a regular file is returned.
        val candidateNames = if (encryption != null) {
            listOf(PathSuffixes.normalizeSuffix(plainName), plainName)
        } else {
            listOf(plainName)
        }
        return candidateNames.map { File(root, it) }.firstOrNull { it.exists() && it.isFile }
    }

    fun agoraRtcLogFile(): File? {
        val fileName = AGORA_RTC_LOG_FILE.ifEmpty { return null } // no file name set: no log file for the engine
        val root = currentRootDirectory() ?: return null
        val file = File(File(root, AGORA_LOG_DIR), fileName)
        // The parent folder is created as a side effect, so a caller can hand the path to a writer
        // straight away; the file itself is not created.
        file.parentFile?.mkdirs()
        return file
    }

    fun agoraRtmLogFile(): File? {
        val fileName = AGORA_RTM_LOG_FILE.ifEmpty { return null } // no file name set: no log file for the engine
        val root = currentRootDirectory() ?: return null
        val file = File(File(root, AGORA_LOG_DIR), fileName)
        file.parentFile?.mkdirs()
        return file
    }

    /**
     * Takes the most recently modified subdirectory of the root, excluding AGORA_LOG_DIR, and
     * returns its regular files sorted by name; the result is empty when there is no root, no such
     * directory or no files.
     */
    fun latestWorkflowShareableFiles(): List<File> {
        ThreadGuard.check()
        flushPendingWrites()
        val root = currentRootDirectory() ?: return emptyList()
        return root.listFiles()
            ?.filter { it.isDirectory && it.name != AGORA_LOG_DIR }
            ?.maxByOrNull { it.lastModified() }
            ?.listFiles()
            ?.filter { it.isFile }
            ?.sortedBy { it.name }
            .orEmpty()
    }

    /**
     * The level is read once before the task is submitted, so the retention pass uses the level at
     * call time even if init changes it later; the work runs on LogWriter's task queue.
     */
    fun cleanupWorkflowRetentionAsync() {
        val root = currentRootDirectory() ?: return
        val level = diagnosisLevel
        LogWriter.writer.submitTask { cleanupWorkflowDirs(root, level) }
    }

    /**
     * Disabling closes cached streams; enabling again reopens nothing and leaves rootDir as it
     * was.
     */
    fun setEnabled(value: Boolean) {
        enabled = value
        if (!value) OpenStreams.closeAll()
    }

    fun setConsoleEnabled(value: Boolean) {
        consoleEnabled = value
    }

    /**
     * The path is trimmed and trailing slashes are removed; for example, " /data/wf// " becomes
     * "/data/wf", while a lone "/" becomes empty, which unbinds the workflow.
     */
    fun bindLingCastWorkflow(dirPath: String?, logFileName: String? = null) {
        workflowDirPath = dirPath?.trim()?.trimEnd('/').orEmpty()
        workflowLogFileName = logFileName?.trim()?.takeIf { it.isNotEmpty() } ?: WORKFLOW_LOG_FILE
    }

    fun clearLingCastWorkflow() {
        // Flushes before unbinding, so buffered encrypted lines of the outgoing workflow reach
        // disk.
        flushPendingWrites()
        workflowDirPath = ""
        workflowLogFileName = WORKFLOW_LOG_FILE
    }

    /**
     * Logcat gets consoleMessage when given, otherwise message; the file always gets the original
     * message. Both are passed through formatMessage, so the same masking applies to each.
     */
    fun logSdk(tag: String, message: String, level: Char = 'I', throwable: Throwable? = null, consoleMessage: String? = null) {
        val originalFormattedMessage = formatMessage(message, throwable)
        val consoleOutput = consoleMessage ?: message
        logToLogcat(tag, formatMessage(consoleOutput, throwable), level, throwable)

        // Logcat output happens even when diagnosis is disabled; only the file write is gated.
        if (!enabled || rootDir.isEmpty()) return

        when {
            // Only lines that DiagnosticFilter.matchesTagPair accepts reach the SDK log, and
            // warnings and errors are flushed at once.
            DiagnosticFilter.matchesTagPair(tag, originalFormattedMessage) -> appendLine(File(rootDir, SDK_LOG_FILE), formatLine(level, tag, originalFormattedMessage), isWarnOrError(level))
            else -> return
        }
    }

    /**
     * Returns true only when the record was written; disabled state, no root, an empty crash file
     * name, no writer or any exception yields false, and exceptions are printed to logcat.
     */
    internal fun persistCrashRecord(record: String): Boolean {
        if (!enabled || rootDir.isBlank() || CRASH_LOG_FILE.isEmpty()) return false // no crash log name set: not written
        val masked = SensitiveDataMasker.mask(record)
        val file = File(rootDir, CRASH_LOG_FILE)
        return runCatching {
            val recipients = encryption
            if (recipients != null) {
                // The encrypted crash path uses its own limits, 20 MiB and 9 backups, instead of
                // the defaults used for text logs, and forces the data to disk after each record.
                val writer = OpenStreams.openWriter(
                    file = file,
                    recipients = recipients,
                    maxBytes = 20L * 1024 * 1024,
                    backups = 9,
                ) ?: return false
                // A newline is added only when the masked record does not already end with one, so
                // records stay one per line without blank lines between them.
                writer.writeText(masked + if (masked.endsWith('\n')) "" else "\n")
                writer.flushToDisk()
            } else {
                synchronized(fileLock) {
                    file.parentFile?.mkdirs()
                    val bytes = (masked + if (masked.endsWith('\n')) "" else "\n").toByteArray(Charsets.UTF_8)
                    // Rotation is checked before opening for append, so the new record goes to a
                    // fresh file when it would push the current one past 20 MiB.
                    rotateIfLarge(file, bytes.size.toLong())
                    FileOutputStream(file, true).use { output ->
                        output.write(bytes)
                        output.flush()
                        // fd.sync pushes the bytes to storage before returning, so a crash record
                        // survives the process dying right after the call.
                        output.fd.sync()
                    }
                }
            }
            true
        }.onFailure { error ->
            Log.w(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(89, 35, -89, 108, -108, -114, 62, -9, 101, 52, -91, 91, -80, -114, 55, -8, 109, 34, -66),
                    byteArrayOf(10, 71, -52, 40, -3, -17, 89, -103),
                ),
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        -107, -124, -5, -99, -37, 40, -76, -37, -105, -128, -6, -122, -32, 62, -93, -9,
                        -105, -123, -87, -120, -45, 50, -84, -3, -127,
                    ),
                    byteArrayOf(-27, -31, -119, -18, -78, 91, -64, -104),
                ),
                error,
            )
        }.getOrDefault(false)
    }

    fun logLingCast(tag: String, message: String, level: Char = 'I', throwable: Throwable? = null) {
        val fullMessage = formatMessage(message, throwable)
        logToLogcat(tag, fullMessage, level, throwable)

        if (!enabled) return
        // Read once, so that a workflow cleared meanwhile cannot leave one file without a folder.
        val dirPath = workflowDirPath
        val workflowLogFile = if (dirPath.isEmpty()) null else File(dirPath, workflowLogFileName)
        if (workflowLogFile == null) return

        // The route comes from DiagnosticFilter.classifyMessage with the current level; WORKFLOW
        // lines get the workflow prefix and go to the bound log file, NETWORK lines go to
        // NETWORK_LOG_FILE in the same directory.
        when (DiagnosticFilter.classifyMessage(diagnosisLevel, tag, fullMessage, level)) {
            LogRoute.WORKFLOW -> {
                val formattedMessage = formatWorkflowLine(tag, fullMessage, level)
                appendLine(workflowLogFile, formattedMessage, isWarnOrError(level))
            }
            LogRoute.NETWORK -> {
                val networkFile = if (dirPath.isEmpty()) null else File(dirPath, NETWORK_LOG_FILE)
                val formattedMessage = formatNetworkWorkflowLine(fullMessage)
                // dirPath is known to be non-empty here, because an empty one returned earlier, so
                // networkFile cannot be null.
                appendLine(networkFile!!, formattedMessage, isWarnOrError(level))
            }
            LogRoute.DROP -> return
        }
    }

    fun logLingCastNetwork(message: String, level: Char = 'I', throwable: Throwable? = null) {
        val fullMessage = formatMessage(message, throwable)
        logToLogcat(
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-18, -50, -79, 8, 68, 74, -96, 87)),
            fullMessage,
            level,
            throwable,
        )

        // Only DiagnosticFilter.shouldLog gates this call; with a bound workflow the line always
        // goes to its network file, and without one it is dropped.
        if (!enabled || !DiagnosticFilter.shouldLog(diagnosisLevel, fullMessage)) return
        val networkFile = if (workflowDirPath.isEmpty()) null else File(workflowDirPath, NETWORK_LOG_FILE)
        val route = if (networkFile == null) LogRoute.DROP else LogRoute.WORKFLOW

        when(route) {
            LogRoute.WORKFLOW, LogRoute.NETWORK -> {
                appendLine(networkFile!!, formatNetworkWorkflowLine(fullMessage), isWarnOrError(level))
            }
            LogRoute.DROP -> return
        }
    }

    fun logAgoraAudioLoss(direction: String, lossRate: Int, uid: Int? = null) {
        if (!enabled) return
        // At the ESSENTIAL level, losses under 10 percent are skipped; for example, loss 7 is
        // dropped and loss 12 is written. Other levels keep every value.
        if (diagnosisLevel == TmkDiagnosisLevel.ESSENTIAL && lossRate < 10) return
        val message = buildString {
            append(direction)
            append(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-29, 101, -120, -77, -78, -77, 59, -120)))
            // The uid is appended only when given, so the line reads direction, separator,
            // optional " uid=N", then " loss=N%".
            uid?.let { append(" uid=$it") }
            append(" loss=$lossRate%")
        }
        val networkFile = if (workflowDirPath.isEmpty()) null else File(workflowDirPath, NETWORK_LOG_FILE)
        // Nothing is written when no workflow is bound, and this call never prints to logcat.
        networkFile?.let { appendLine(it, formatNetworkWorkflowLine(message)) }
    }

    /**
     * With a bound workflow, lines that shouldLog accepts go to the network file. Without one, the
     * line falls back to the SDK log under a fixed tag, but only when a root exists and
     * matchesTagPair accepts it.
     */
    fun logDiagnosisNetwork(message: String, level: Char = 'I', throwable: Throwable? = null) {
        val fullMessage = formatMessage(message, throwable)
        logToLogcat(
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-62, 10, 34, 81, 64, -120, 32, 49)),
            fullMessage,
            level,
            throwable,
        )

        if (!enabled) return
        val networkFile = if (workflowDirPath.isEmpty()) null else File(workflowDirPath, NETWORK_LOG_FILE)
        if (networkFile != null) {
            if (DiagnosticFilter.shouldLog(diagnosisLevel, fullMessage)) {
                appendLine(networkFile, formatNetworkWorkflowLine(fullMessage), isWarnOrError(level))
            }
        } else if (rootDir.isNotEmpty()) {
            val tag = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(112, 26, 1, 118, 114, 108, 71, 118))
            if (DiagnosticFilter.matchesTagPair(tag, fullMessage)) {
                val sdkLogPath = File(rootDir, SDK_LOG_FILE)
                appendLine(
                    sdkLogPath,
                    formatLine(
                        level,
                        StringDecryptor.stringFog.decrypt(
                            byteArrayOf(89, -38, 49, 40, 110, 51, 14),
                            byteArrayOf(23, -65, 69, 95, 1, 65, 101, -96),
                        ),
                        fullMessage,
                    ),
                    isWarnOrError(level),
                )
            }
        }
    }

    /**
     * d, i, w and e are shorthands for logLingCast at levels D, I, W and E.
     */
    fun d(tag: String, message: String) = logLingCast(tag, message, 'D')

    fun i(tag: String, message: String) = logLingCast(tag, message, 'I')

    fun w(tag: String, message: String, throwable: Throwable? = null) = logLingCast(tag, message, 'W', throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = logLingCast(tag, message, 'E', throwable)

    fun workflowLogName(): String = WORKFLOW_LOG_FILE

    /**
     * Uses the paths carried in extraParams instead of the bound workflow. A route whose path is
     * missing or not a String writes nothing, while logcat output still happens.
     */
    fun logWorkflow(extraParams: Map<String, Any?>, tag: String, message: String, level: Char = 'I', throwable: Throwable? = null) {
        val fullMessage = formatMessage(message, throwable)
        logToLogcat(tag, fullMessage, level, throwable)
        if (!enabled) return
        val workflowLogPath = extraParams[EXTRA_WORKFLOW_LOG] as? String
        val networkLogPath = extraParams[EXTRA_NETWORK_LOG] as? String
        when (DiagnosticFilter.classifyMessage(diagnosisLevel, tag, fullMessage, level)) {
            LogRoute.WORKFLOW -> workflowLogPath?.let { appendLine(File(it), formatWorkflowLine(tag, fullMessage, level), isWarnOrError(level)) }
            LogRoute.NETWORK -> networkLogPath?.let { appendLine(File(it), formatNetworkWorkflowLine(fullMessage), isWarnOrError(level)) }
            LogRoute.DROP -> return
        }
    }

    fun logNetwork(extraParams: Map<String, Any?>, message: String, level: Char = 'I', throwable: Throwable? = null) {
        val fullMessage = formatMessage(message, throwable)
        logToLogcat(
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(34, -116, -40, 27, -23, -13, -86, 20)),
            fullMessage,
            level,
            throwable,
        )
        // Unlike logWorkflow, no tag-based classification is done; shouldLog alone decides, and
        // the logcat tag is fixed.
        if (!enabled || !DiagnosticFilter.shouldLog(diagnosisLevel, fullMessage)) return
        val networkLogPath = extraParams[EXTRA_NETWORK_LOG] as? String ?: return
        appendLine(File(networkLogPath), formatNetworkWorkflowLine(fullMessage), isWarnOrError(level))
    }

    fun logSdkEvent(tag: String, jsonLine: String, level: Char = 'I') {
        logToLogcat(tag, jsonLine, level, null)
        // Lines containing either fixed marker are shown in logcat but never written to the SDK
        // log.
        if (jsonLine.contains(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-52, -49, 21, 35, -73, -48, -15, 3, -52, -40, 12, 41, -76, -118, -80, 75, -117, -53, 23, 35, -9),
                    byteArrayOf(-18, -86, 99, 70, -39, -92, -45, 57),
                ),
            ) ||
            jsonLine.contains(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-100, -63, -49, 40, 99, -24, 54, 20, -100, -57, -47, 44, 99, -14, 113, 66, -112, -50, -42, 36, 99, -78),
                    byteArrayOf(-66, -92, -71, 77, 13, -100, 20, 46),
                ),
            )
        ) return
        if (!enabled || rootDir.isEmpty()) return
        appendLine(File(rootDir, SDK_LOG_FILE), formatLine(level, tag, jsonLine), isWarnOrError(level))
    }

    /**
     * No filter is applied; any event reaches the workflow log when a path is given and diagnosis
     * is enabled.
     */
    fun logWorkflowEvent(extraParams: Map<String, Any?>, tag: String, jsonLine: String, level: Char = 'I') {
        logToLogcat(tag, jsonLine, level, null)
        if (!enabled) return
        val workflowLogPath = extraParams[EXTRA_WORKFLOW_LOG] as? String ?: return
        appendLine(File(workflowLogPath), formatWorkflowLine(tag, jsonLine, level), isWarnOrError(level))
    }

    /**
     * This overload applies only LogWriter.formatMessage and adds no level or tag prefix.
     */
    fun formatWorkflowLine(message: String): String = LogWriter.formatMessage(message)

    fun formatWorkflowLine(tag: String, message: String, level: Char = 'I'): String {
        // A message that already starts with the fixed marker, ignoring leading whitespace, is
        // kept as it is, so no second prefix is added; any other message gets
        // DiagnosticFilter.workflowPrefix and a space before it.
        val routedMessage = if (message.trimStart().startsWith(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-78, 107, -83, 67, -90, 99, -31, -50)),
            )
        ) {
            message
        } else {
            DiagnosticFilter.workflowPrefix(level, tag, message) + " " + message
        }
        return LogWriter.formatMessage(routedMessage)
    }

    fun formatNetworkWorkflowLine(message: String): String {
        val routedMessage = if (message.trimStart().startsWith(
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(109, -2, -88, -118, 16, 89, 57, -51)),
            )
        ) {
            message
        } else {
            "" + message
        }
        return LogWriter.formatMessage(routedMessage)
    }

    /**
     * Falls back to rootDir, which is an empty string while diagnosis is disabled.
     */
    fun workflowDir(extraParams: Map<String, Any?>): String = extraParams[EXTRA_WORKFLOW_DIR] as? String ?: rootDir

    fun createAudioDumpStream(
        extraParams: Map<String, Any?>,
        fileName: String,
        sampleRate: Int = 0,
        channelNum: Int = 0,
    ): OutputStream? {
        // Returns null when audio capture is off or extraParams has no workflow directory, so
        // callers must treat null as "do not dump".
        if (!isAudioCaptureEnabled()) return null
        val logDirPath = (extraParams[EXTRA_WORKFLOW_DIR] as? String) ?: return null
        return try {
            var file = File(logDirPath, fileName)
            file.parentFile?.mkdirs()
            val recipients = encryption
            // With encryption the stream wraps an OpenStreams writer in a GuardedOutputStream;
            // without it, a FileOutputSink writes the raw file.
            val stream: OutputStream = if (recipients != null) {
                val writer = OpenStreams.openWriter(
                    file = file,
                    recipients = recipients,
                    maxBytes = OpenStreams.DEFAULT_MAX_BYTES,
                ) ?: return null
                writer.openQuietly()
                GuardedOutputStream(writer)
            } else {
                FileOutputSink(file)
            }
            // When encrypting, the path reported in the log line comes from
            // PathSuffixes.renameWithSuffix, not from the name that was passed in.
            if (recipients != null) {
                file = PathSuffixes.renameWithSuffix(file)
            }
            val path = file.absolutePath
            val encrypted = recipients != null
            logWorkflow(
                extraParams = extraParams,
                tag = StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-91, -13, -103, 8, -89, 91, -5, 54),
                    byteArrayOf(-14, -68, -53, 67, -31, 23, -76, 97),
                ),
                message = "audio dump created path=$path sample_rate=$sampleRate channels=$channelNum format=s16le encrypted=$encrypted",
            )
            stream
        } catch (e: Exception) {
            logWorkflow(
                extraParams = extraParams,
                tag = StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-100, 39, 92, -102, -69, -50, -43, 123),
                    byteArrayOf(-53, 104, 14, -47, -3, -126, -102, 44),
                ),
                message = "createAudioDumpStream($fileName) failed: ${e.message}",
                level = 'W',
            )
            null
        }
    }

    /**
     * Writes content as given, with no formatting or masking, and skips blank paths.
     */
    fun appendManagedLogLine(path: String, content: String) {
        if (!enabled) return
        if (path.isBlank()) return
        appendLine(File(path), content)
    }

    fun formatLine(level: Char, tag: String, message: String): String = LogWriter.formatLine(level, tag, message)

    /**
     * The stack trace is appended after a newline before masking, so SensitiveDataMasker also sees
     * the trace text.
     */
    fun formatMessage(message: String, throwable: Throwable?): String {
        val base = if (throwable == null) {
            message
        } else {
            message + "\n" + throwable.stackTraceToString()
        }
        return SensitiveDataMasker.mask(base)
    }

    /**
     * Each failure step has its own fallback label: no context, no ConnectivityManager, or no
     * capabilities for the active network.
     */
    fun currentNetworkType(): String {
        val context = appContext ?: return StringDecryptor.stringFog.decrypt(
            byteArrayOf(-54, 105, -79, -107, 65, 117, 109),
            byteArrayOf(-97, 39, -6, -37, 14, 34, 35, 106),
        )
        val manager = context.getSystemService(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-44, -124, 123, -110, 65, 35, -85, -78, -63, -126, 97, -123),
                byteArrayOf(-73, -21, 21, -4, 36, 64, -33, -37),
            ),
        ) as? ConnectivityManager
            ?: return StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-121, 64, 90, -41, 109, -118, -65, -118))
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-13, -60, 70, 57, -37, 79, 6, -98))
        // Transports are checked in the order Wi-Fi, cellular, Ethernet, so a network reporting
        // both Wi-Fi and cellular is labelled as Wi-Fi.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-101, 49, 41, 30, -109, 64, 7, -123))
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(47, -36, -28, -64, 30, -94, 44, 72))
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(76, 59, -77, 41, -51, 57, 101, 123))
            else -> StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-60, -67, 34, 108, -30, -66, 124, -90))
        }
    }

    /**
     * The result of mkdirs is not checked, so the absolute path is returned even when the
     * directory could not be created.
     */
    fun ensureDir(path: String): String {
        val dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir.absolutePath
    }

    /**
     * With encryption it opens, or reuses, a cached writer for the path; without it, it creates an
     * empty file only if none exists. Failures are printed to logcat and not thrown.
     */
    fun touch(path: String) {
        if (!enabled) return
        if (path.isBlank()) return
        val file = File(path)
        try {
            file.parentFile?.mkdirs()
            val recipients = encryption
            if (recipients != null) {
                OpenStreams.openWriter(
                    file = file,
                    recipients = recipients,
                    maxBytes = OpenStreams.DEFAULT_MAX_BYTES,
                    backups = 3
                )?.openQuietly()
            } else if (!file.exists()) {
                file.createNewFile()
            }
        } catch (e: Exception) {
            Log.w(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-122, -6, 1, 5, 72, -118, -105, 107, -70, -19, 3, 50, 108, -118, -98, 100, -78, -5, 24),
                    byteArrayOf(-43, -98, 106, 65, 33, -21, -16, 5),
                ),
                "touch failed: ${file.absolutePath}",
                e,
            )
        }
    }

    /**
     * With encryption the files are touched one by one on the calling thread; otherwise LogWriter
     * creates them asynchronously.
     */
    fun prepareLogFiles(files: List<File>) {
        if (encryption != null) {
            files.forEach { touch(it.absolutePath) }
            return
        }
        LogWriter.createFilesAsync(files)
    }

    fun appendLine(file: File, content: String) {
        appendLine(file, content, false)
    }

    /**
     * The immediateFlush flag only affects the encrypted path; plain lines are handed to
     * LogWriter.writer.writeLine, which gets no flush hint.
     */
    fun appendLine(file: File, content: String, immediateFlush: Boolean) {
        if (file.isDirectory) return // a log with an empty file name names its directory: not written
        encryption?.let { recipients ->
            try {
                // Writers are cached by OpenStreams, with the default size limit and 3 backups; a
                // null writer silently drops the line.
                val writer = OpenStreams.openWriter(
                    file = file,
                    recipients = recipients,
                    maxBytes = OpenStreams.DEFAULT_MAX_BYTES,
                    backups = 3
                )
                if (writer != null) {
                    writer.writeText(content + "\n")
                    if (immediateFlush) writer.flush()
                }
            } catch (e: Exception) {
                Log.w(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-50, 40, -65, -58, -85, 52, 44, -42, -14, 63, -67, -15, -113, 52, 37, -39, -6, 41, -90),
                        byteArrayOf(-99, 76, -44, -126, -62, 85, 75, -72),
                    ),
                    "appendLine failed: ${file.absolutePath}",
                    e,
                )
            }
            // Returns so that an encrypted line is never also written in plain form, even when the
            // encrypted write failed.
            return
        }
        LogWriter.writer.writeLine(file, content)
    }

    /**
     * Audio bytes are written only while isAudioCaptureEnabled holds; the encrypted writer is
     * opened with 0 for both maxBytes and backups, unlike the text logs.
     */
    fun appendAudioBytes(file: File, content: ByteArray) {
        if (!isAudioCaptureEnabled()) return
        val recipients = encryption
        if (recipients == null) {
            LogWriter.appendBytes(file, content)
            return
        }
        try {
            val writer = OpenStreams.openWriter(
                file = file,
                recipients = recipients,
                maxBytes = 0L,
                backups = 0
            )
            writer?.write(content, 0, content.size)
        } catch (e: Exception) {
            Log.w(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-53, -53, 61, -36, 86, -41, -12, -2, -9, -36, 63, -21, 114, -41, -3, -15, -1, -54, 36),
                    byteArrayOf(-104, -81, 86, -104, 63, -74, -109, -112),
                ),
                "appendAudioBytes failed: ${file.absolutePath}",
                e,
            )
        }
    }

    /**
     * The level name is lowercased with Locale.US, so ESSENTIAL logs as "essential" on any device
     * locale, including ones whose casing rules differ for the letter I.
     */
    private fun logDiagnosisConfig() {
        logSdk(
            StringDecryptor.stringFog.decrypt(byteArrayOf(-16, 73, -14), byteArrayOf(-93, 13, -71, -84, -8, 45, 1, 76)),
            "diagnosis_level=" + diagnosisLevel.name.lowercase(Locale.US),
        )
        logSdk(
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
            "diagnosis_pcm_capture_enabled=" + isAudioCaptureEnabled(),
        )
    }

    /**
     * Only subdirectories other than AGORA_LOG_DIR are candidates; LogRetentionPolicy picks which
     * to drop from the level and the current time.
     */
    private fun cleanupWorkflowDirs(root: File, level: TmkDiagnosisLevel) {
        val dirs = root.listFiles().orEmpty().filter { it.isDirectory && it.name != AGORA_LOG_DIR }
        LogRetentionPolicy.selectFilesToDelete(level, dirs, System.currentTimeMillis()).forEach { dir ->
            OpenStreams.close(dir)
            runCatching { dir.deleteRecursively() }
        }
    }

    /**
     * If a cleanup is already running, the call returns; the thread is a daemon, so it does not
     * keep the process alive.
     */
    private fun startCleanupThread(root: File) {
        if (!diskCleanupRunning.compareAndSet(false, true)) return
        thread(
            isDaemon = true,
            name = StringDecryptor.stringFog.decrypt(
                byteArrayOf(80, 100, -56, -92, 23, -10, 36, 36, 64, 108, -58, -24, 21, -20, 51),
                byteArrayOf(35, 0, -93, -119, 123, -103, 67, 9),
            ),
        ) {
            runDiskCleanup(root)
        }
    }

    private fun runDiskCleanup(root: File) {
        try {
            ensureFreeSpace(root)
        } catch (t: Throwable) {
            Log.w(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-37, 72, 24, 72, -85, 94, 82, 28, -25, 95, 26, 127, -113, 94, 91, 19, -17, 73, 1),
                    byteArrayOf(-120, 44, 115, 12, -62, 63, 53, 114),
                ),
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        90, 81, 110, -30, 62, -78, 58, 54, 80, 78, 96, -45, 34, -94, 57, 1,
                        76, 79, 110, -93, 54, -90, 35, 30, 92, 89,
                    ),
                    byteArrayOf(57, 61, 11, -125, 80, -57, 74, 114),
                ),
                t,
            )
        } finally {
            // Cleared in finally, so a later init can start a new cleanup even after this one
            // threw.
            diskCleanupRunning.set(false)
        }
    }

    /**
     * Two phases, each stopping once at least 200 MiB (209,715,200 bytes) is usable. First it
     * deletes single log files in FileRecencyComparator order, then whole workflow directories in
     * FileModifiedTimeComparator order.
     */
    private fun ensureFreeSpace(root: File) {
        val minFreeBytes = 200L * 1024 * 1024
        // When there is already enough space, it returns without walking the tree.
        if (root.usableSpace >= minFreeBytes) return

        root.walkTopDown()
            .filter { it.isLogArtifact() }
            .sortedWith(FileRecencyComparator())
            .forEach { file ->
                if (root.usableSpace < minFreeBytes) {
                    file.delete()
                }
            }

        if (root.usableSpace >= minFreeBytes) return

        root.listFiles()
            ?.filter { it.isDirectory && it.name != AGORA_LOG_DIR }
            ?.sortedWith(FileModifiedTimeComparator())
            ?.dropLast(1)
            ?.forEach { dir ->
                if (root.usableSpace < minFreeBytes) {
                    OpenStreams.close(dir)
                    dir.deleteRecursively()
                }
            }
    }

    /**
     * Counts regular files with one of three extensions, compared case-insensitively, or with the
     * fixed name prefix; directories never count.
     */
    private fun File.isLogArtifact(): Boolean {
        if (!isFile) return false
        return extension.equals(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-52, 126, -4, -35, 89, 118, -108, 41)), ignoreCase = true) ||
            extension.equals(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-109, 31, 55, -69, -124, -30, -21, -96)), ignoreCase = true) ||
            extension.equals(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-65, -106, -94, -14, 96, -45, -27, 59)), ignoreCase = true) ||
            name.startsWith(StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-126, 2, -46, 97, -115, -23, 76, -85)))
    }

    /**
     * Only W and E levels trigger an immediate flush of encrypted writers.
     */
    private fun isWarnOrError(level: Char): Boolean = level == 'W' || level == 'E'

    private fun logToLogcat(tag: String, message: String, level: Char, throwable: Throwable?) {
        // consoleEnabled gates only logcat; file logging is unaffected.
        if (!consoleEnabled) return
        // Any level character other than D, W or E is printed as info.
        when (level) {
            'D' -> Log.d(tag, message, throwable)
            'W' -> Log.w(tag, message, throwable)
            'E' -> Log.e(tag, message, throwable)
            else -> Log.i(tag, message, throwable)
        }
    }

    /**
     * For example, a 19.9 MiB file receiving 200 KiB exceeds 20 MiB: ".3" is deleted, ".2" becomes
     * ".3", ".1" becomes ".2", and the live file becomes ".1". Append then creates a new file.
     */
    private fun rotateIfLarge(file: File, incomingBytes: Long) {
        val maxBytes = 20L * 1024 * 1024
        // A missing file or one that stays within 20 MiB after the write is left alone; rename
        // results are not checked.
        if (!file.exists() || file.length() + incomingBytes <= maxBytes) return

        val oldest = File(file.parentFile, file.name + ".3")
        if (oldest.exists()) oldest.delete()
        for (backup in 2 downTo 1) {
            val source = File(file.parentFile, file.name + "." + backup)
            if (source.exists()) source.renameTo(File(file.parentFile, file.name + "." + (backup + 1)))
        }
        file.renameTo(File(file.parentFile, file.name + ".1"))
    }
}
