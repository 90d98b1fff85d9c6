/*
 * Checks offline model packages from the scenario's needs through download and install.
 * TmkTranslationSDK.downloadOfflineModels reports per-file download and unzip progress, running
 * totals, and an end event to a listener. OfflineModelResolver turns a language pair and scenario
 * into package tasks, and OfflineModelDownloader fetches each one into a ".zip.tmp" file, resumes
 * with a Range request, unpacks into the package's final folder and removes the temp file. The
 * server from the base class logs each model request, which lets tests check what was fetched. A
 * separate loopback host serves broken archives to check that they are refused and the installed
 * package is kept.
 */
package co.rendania.translation

import app.offline.ModelCheck
import app.offline.OfflineModelDownloader
import app.offline.OfflineModelResolver
import app.offline.OfflinePackageListener
import app.offline.TmkOfflineModelRequirements
import co.rendania.offlinesdk.ModelPaths
import co.rendania.offlinesdk.OfflineModelManager
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class OfflineModelTest : WithStandIns() {
    private val context get() = RuntimeEnvironment.getApplication()
    private val baseUrl get() = server.offlineModelBaseUrl().trimEnd('/')

    /** Collects the download events; end is "ready" or the error's code and message. */
    private class Events : TmkOfflineModelDownloadListener {
        // Keyed by file name, so only the latest value per file is kept.
        val downloaded = ConcurrentHashMap<String, Long>()
        val unzipped = ConcurrentHashMap<String, Double>()
        // Every pair is kept in order, so both the first and the last totals can be checked.
        val totals = CopyOnWriteArrayList<Pair<Long, Long>>()
        val end = AtomicReference<Any>()
        override fun onOfflineModelEvent(name: String, args: Any?) = Unit
        override fun onOfflineModelDownloadProgress(fileName: String, index: Int, total: Int, downloaded: Long, fileTotal: Long) {
            this.downloaded[fileName] = downloaded
        }
        override fun onOfflineModelUnzipProgress(fileName: String, progress: Double) {
            unzipped[fileName] = progress
        }
        override fun onOfflineModelTotalProgress(downloadedBytesAll: Long, totalBytesAll: Long) {
            totals += downloadedBytesAll to totalBytesAll
        }
        override fun onOfflineModelReady() = end.set("ready")
        override fun onOfflineModelPackageInfosChanged(packages: List<TmkOfflineModelPackageInfo>) = Unit
        override fun onOfflineModelError(code: Int, message: String) = end.set(code to message)
    }

    /**
     * Waits up to 60 s for the end event, which is either "ready" or a code and message.
     */
    private fun download(source: String, target: String, scenario: TmkRoomScenario? = null): Events {
        val events = Events()
        TmkTranslationSDK.downloadOfflineModels(source, target, scenario, events)
        await(events.end, 60_000)
        return events
    }

    /**
     * Ignores every event; the test below overrides a single method through delegation.
     */
    private val noEvents = object : OfflinePackageListener {
        override fun onUnzipProgress(info: TmkOfflineModelPackageInfo) = Unit
        override fun onDownloadProgress(info: TmkOfflineModelPackageInfo) = Unit
        override fun onStateChanged(info: TmkOfflineModelPackageInfo) = Unit
    }

    @Test
    fun thePackagesOfAPairAreDownloadedUnzippedInstalledAndReady() {
        assertNull(signIn(globalConfig(server.baseUrl()) { setOfflineModelBaseURL(server.offlineModelBaseUrl()) }))
        assertFalse(ModelPaths.isModelReady(context, "en", "zh"))

        val events = download("en", "zh")
        assertEquals("ready", events.end.get())
        // The TTS data, ASR of the source, MT of the pair and TTS of the target, each downloaded whole and unzipped.
        val packages = listOf("tts/tmk-tts-data", "asr/en", "mt/en2zh", "tts/zh").associateWith { server.modelPackage(it).size.toLong() }
        // The latest progress value for each file equals that package's full size, so every
        // package was downloaded whole.
        assertEquals(packages.values.sorted(), events.downloaded.values.sorted())
        assertEquals(List(4) { 1.0 }, events.unzipped.values.toList())
        // The HEAD probes give every size before the first byte; the bytes then add up to it.
        assertEquals(packages.values.sum(), events.totals.first().second)
        assertEquals(packages.values.sum() to packages.values.sum(), events.totals.last())
        assertTrue(server.modelRequests().containsAll(listOf("HEAD asr/en.zip", "GET asr/en.zip", "GET mt/en2zh.zip", "GET tts/zh.zip")))
        assertTrue(ModelPaths.isModelReady(context, "en", "zh"))
        // The installed MT model file must have the expected length of 6144 bytes.
        assertEquals(6144L, File(OfflineModelManager.getMtModelDir(context, "en", "zh"), "model.bin").length())

        // Installed from the same place: nothing is fetched again.
        val requests = server.modelRequests().size
        // An already installed pair must become ready with no new requests at all.
        assertEquals("ready", download("en", "zh").end.get())
        assertEquals(requests, server.modelRequests().size)
        // A pair the host lacks: the code's error.
        val (code, message) = download("en", "ja").end.get() as Pair<*, *>
        assertEquals(ErrorCodes.OFFLINE_MODEL_NOT_READY, code)
        // The host's 404 must appear in the error message.
        assertTrue(message.toString(), "HTTP 404" in message.toString())
    }

    @Test
    fun eachScenarioNeedsItsPackagesForOneOrBothDirections() {
        // For OFFLINE3, TRANSLATE_SPEECH_TO_SPEECH and null, the result equals the defaults passed
        // in; OFFLINE and OFFLINE2 override them.
        fun needs(scenario: TmkRoomScenario?) = TmkOfflineModelRequirements.forScenario(scenario, defaultNeedMt = false, defaultNeedTts = true)
        assertEquals(TmkOfflineModelRequirements(needMt = true, needTts = false), needs(TmkRoomScenario.OFFLINE))
        assertEquals(TmkOfflineModelRequirements(needMt = false, needTts = false), needs(TmkRoomScenario.OFFLINE2))
        for (scenario in listOf(TmkRoomScenario.OFFLINE3, TmkRoomScenario.TRANSLATE_SPEECH_TO_SPEECH, null)) {
            assertEquals(TmkOfflineModelRequirements(needMt = false, needTts = true), needs(scenario))
        }

        val root = File("root")
        // One way, en to zh, with MT and TTS: shared TTS data, then the ASR for the source, the MT
        // for the pair and the TTS for the target.
        val oneWay = OfflineModelResolver.collectTasks(root, "en", "zh", needMt = true, needTts = true, baseUrl = "http://h")
        assertEquals("http://h/tts/tmk-tts-data.zip", oneWay[0].url) // the shared TTS data comes first
        assertEquals(listOf("asr/en", "mt/en2zh", "tts/zh"), oneWay.drop(1).map { it.name })
        assertEquals(listOf("http://h/asr/en.zip", "http://h/mt/en2zh.zip", "http://h/tts/zh.zip"), oneWay.drop(1).map { it.url })
        // The OFFLINE scenario takes both directions, so it asks for ASR, MT and TTS on each side.
        val bothWays = OfflineModelResolver.collectTasksForScenario(root, "en", "zh", Scenario.OFFLINE, needMt = true, needTts = true, baseUrl = "http://h")
        assertEquals(listOf("asr/en", "asr/zh", "mt/en2zh", "mt/zh2en", "tts/en", "tts/zh"), bothWays.drop(1).map { it.name })
        // ONE_TO_ONE yields the same tasks as one way.
        assertEquals(oneWay.map { it.name }, OfflineModelResolver.collectTasksForScenario(root, "en", "zh", Scenario.ONE_TO_ONE, true, true, "http://h").map { it.name })
        // Same codes collapse; no MT and no TTS leave the ASR alone.
        assertEquals(listOf("asr/en", "mt/en2en"), OfflineModelResolver.collectTasksForScenario(root, "en", "en", Scenario.OFFLINE, true, false, "h").map { it.name })
        // Without MT and TTS, even the shared TTS data is left out.
        assertEquals(listOf("asr/zh"), OfflineModelResolver.collectTasks(root, "zh", "en", false, false, "h").map { it.name })
    }

    @Test
    fun aStoppedDownloadResumesWithARangeAndATailPastTheEndStartsOver() {
        val root = File(context.filesDir, "models")
        // The base URL comes from the server, so the package is fetched from it.
        val pkg = OfflineModelResolver.asrTask(root, "en", baseUrl)
        val zip = server.modelPackage("asr/en")
        val temp = File(root, "${pkg.safeName}.zip.tmp")

        // Stopped once 1 KiB has arrived: what arrived stays in the temp file.
        val first = OfflineModelDownloader(root)
        val stopping = object : OfflinePackageListener by noEvents {
            override fun onDownloadProgress(info: TmkOfflineModelPackageInfo) {
                // Cancelling from the progress callback makes download() throw an
                // InterruptedException partway through.
                if (info.downloadedBytes >= 1024) first.cancelActiveCalls()
            }
        }
        assertTrue(runCatching { first.download(pkg, stopping) }.exceptionOrNull() is InterruptedException)
        val kept = temp.length()
        // At least 1 KiB has arrived but not the whole package, so a resume has something left to
        // ask for.
        assertTrue(kept in 1024 until zip.size)
        // Nothing is installed from a partial file.
        assertFalse(pkg.finalDir.exists())

        // Resumed: only the rest is asked for, and the package is installed whole.
        OfflineModelDownloader(root).download(pkg, noEvents)
        // The resumed GET starts its Range right at the kept length.
        assertEquals("GET asr/en.zip bytes=$kept-", server.modelRequests().last())
        assertTrue(ModelCheck.isInstalled(pkg))
        // Every entry in the archive matches the installed file byte for byte.
        for ((name, bytes) in entries(zip)) assertArrayEquals(bytes, File(pkg.finalDir, name).readBytes())
        assertFalse(temp.exists())

        // A temp file as long as the package: the host answers 416 and the download starts over.
        temp.writeBytes(zip)
        OfflineModelDownloader(root).download(pkg, noEvents)
        // A range request from the full size comes first, then a plain GET for the whole package.
        assertEquals(listOf("GET asr/en.zip bytes=${zip.size}-", "GET asr/en.zip"), server.modelRequests().takeLast(2))
        assertTrue(ModelCheck.isInstalled(pkg))
    }

    @Test
    fun aPackageThatEscapesItsFolderFailsItsCrcOrIsIncompleteIsRefusedAndTheInstalledOneKept() {
        val root = File(context.filesDir, "models")
        val installed = OfflineModelResolver.asrTask(root, "en", baseUrl)
        // Installed first, so each refusal below can be checked to leave it untouched.
        OfflineModelDownloader(root).download(installed, noEvents)
        val before = File(installed.finalDir, "model.bin").readBytes()

        val stored = ByteArray(64) { 7 }
        // Stored entries keep their bytes raw in the archive, so finding the 64 sevens locates the
        // data. Changing the byte 10 places in from 7 to 8 makes the data fail its CRC.
        val brokenCrc = zip("model.bin" to stored, stored = true).also { it[indexOf(it, stored) + 10] = 8 }
        val broken = mapOf(
            "slip" to zip("../escaped.bin" to stored),
            "crc" to brokenCrc,
            "empty" to zip("model.bin" to ByteArray(0)),
        )
        val host = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val body = broken.getValue(ex.requestURI.path.split('/')[1])
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // Each broken archive maps to the exception type its refusal must raise.
            for ((name, refusal) in listOf("slip" to SecurityException::class, "crc" to ZipException::class, "empty" to IOException::class)) {
                // The name in the base URL leads the request to that archive on the host.
                val pkg = OfflineModelResolver.asrTask(root, "en", "http://127.0.0.1:${host.address.port}/$name")
                val error = runCatching { OfflineModelDownloader(root).download(pkg, noEvents) }.exceptionOrNull()
                assertTrue("$name: ${error?.javaClass}", refusal.isInstance(error))
                assertArrayEquals(before, File(installed.finalDir, "model.bin").readBytes())
                // Only "en" is left in the extract parent, so there is no temp folder and no
                // escaped file.
                assertEquals(listOf("en"), installed.extractParentDir.list()!!.toList()) // no temp folder, nothing escaped
                // The temp download is removed after a refusal, too.
                assertFalse(File(root, "${pkg.safeName}.zip.tmp").exists())
            }
        } finally {
            // Stopped with no delay, even if an assert failed.
            host.stop(0)
        }
    }

    private fun zip(vararg files: Pair<String, ByteArray>, stored: Boolean = false): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in files) {
                zip.putNextEntry(ZipEntry(name).apply {
                    // A STORED entry needs its size and CRC set before its data is written, as
                    // ZipOutputStream requires.
                    if (stored) {
                        method = ZipEntry.STORED
                        size = bytes.size.toLong()
                        crc = CRC32().apply { update(bytes) }.value
                    }
                })
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * Reads each entry's bytes in order; the sequence ends when nextEntry returns null.
     */
    private fun entries(zip: ByteArray): Map<String, ByteArray> = ZipInputStream(zip.inputStream()).use { z ->
        generateSequence { z.nextEntry }.associate { it.name to z.readBytes() }
    }

    /**
     * Returns the first offset where part appears in data; first() throws if there is no match.
     */
    private fun indexOf(data: ByteArray, part: ByteArray): Int =
        (0..data.size - part.size).first { at -> part.indices.all { data[at + it] == part[it] } }
}
