/*
 * Where the offline model packages of a language live on the device, and whether each is ready:
 * ASR per language, MT per language pair, TTS model per language, and the shared TTS data.
 * The packages sit in the app's files folder, laid out by OfflineModelResolver (a folder per kind,
 * then one per code or pair); a package is ready when ModelResolver finds its files whole.
 * download fetches, unpacks, checks and installs the packages a language pair needs.
 */
package co.rendania.offlinesdk

import android.content.Context
import app.cancel.CancellationToken
import app.offline.CallbackStateListener
import app.offline.DownloadStateHandler
import app.offline.ModelResolver
import app.offline.OfflineManifestStore
import app.offline.OfflineModelDownloader
import app.offline.OfflineModelDownloader2
import app.offline.OfflineModelPackage
import app.offline.OfflineModelResolver
import app.offline.OfflinePackageListener
import app.offline.SizeTracker
import app.offline.TmkOfflineModelRequirements
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo
import java.io.File
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock

object OfflineModelManager {
    /** Progress of one model package download. */
    interface DownloadCallback {
        fun onProgress(packageKey: String, downloaded: Long, total: Long)
    }

    /** The folder the packages are installed under. */
    fun rootDir(context: Context): File = context.filesDir

    fun getAsrModelDir(context: Context, lang: String): File =
        OfflineModelResolver.asrTask(rootDir(context), lang, "").finalDir

    fun getMtModelDir(context: Context, sourceLang: String, targetLang: String): File =
        OfflineModelResolver.mtTask(rootDir(context), sourceLang, targetLang, "").finalDir

    fun getTtsModelDir(context: Context, lang: String): File =
        OfflineModelResolver.ttsTask(rootDir(context), lang, "").finalDir

    fun getTtsDataDir(context: Context): File =
        OfflineModelResolver.ttsDataTask(rootDir(context), "").finalDir

    fun isAsrModelReady(context: Context, lang: String): Boolean =
        isReady(context, OfflineModelResolver.asrTask(rootDir(context), lang, ""))

    fun isMtModelReady(context: Context, sourceLang: String, targetLang: String): Boolean =
        isReady(context, OfflineModelResolver.mtTask(rootDir(context), sourceLang, targetLang, ""))

    fun isTtsModelReady(context: Context, lang: String): Boolean =
        isReady(context, OfflineModelResolver.ttsTask(rootDir(context), lang, ""))

    fun isTtsDataReady(context: Context): Boolean =
        isReady(context, OfflineModelResolver.ttsDataTask(rootDir(context), ""))

    private fun isReady(context: Context, pkg: OfflineModelPackage): Boolean =
        ModelResolver.resolve(rootDir(context), pkg) == ModelResolver.ModelResult.Ready

    /**
     * Downloads the packages [scenario] needs for the pair (both directions for
     * [channelScenario] OFFLINE) from [baseUrl], one after another, and installs each; packages
     * already installed from the same place are skipped. Events go to [listener] (and byte
     * progress to [callback]); [cancel] stops the transfer, and a later call resumes it. Runs on
     * the caller's thread; throws when a package cannot be had or is not whole afterwards.
     */
    internal fun download(
        context: Context,
        baseUrl: String,
        sourceLang: String,
        targetLang: String,
        scenario: TmkRoomScenario?,
        channelScenario: Scenario?,
        listener: TmkOfflineModelDownloadListener?,
        cancel: CancellationToken,
        callback: DownloadCallback? = null,
    ) {
        val root = rootDir(context)
        val needs = TmkOfflineModelRequirements.forScenario(scenario, defaultNeedMt = true, defaultNeedTts = true)
        val tasks = if (channelScenario == null) {
            OfflineModelResolver.collectTasks(root, sourceLang, targetLang, needs.needMt, needs.needTts, baseUrl)
        } else {
            OfflineModelResolver.collectTasksForScenario(root, sourceLang, targetLang, channelScenario, needs.needMt, needs.needTts, baseUrl)
        }
        val manifest = OfflineManifestStore(root)
        val pending = tasks.filterNot {
            ModelResolver.resolve(root, it) == ModelResolver.ModelResult.Ready &&
                OfflineModelDownloader2.getPackageState(root, manifest, it) == null
        }
        val downloader = OfflineModelDownloader(root)
        cancel.setCancelCallback { downloader.cancelActiveCalls() }
        val sizes = SizeTracker()
        pending.forEach { sizes.recordSize(it.name, downloader.fetchContentLength(it) ?: 0L) }
        val lock = ReentrantLock()
        val infos = mutableListOf<TmkOfflineModelPackageInfo>()
        pending.forEachIndexed { index, pkg ->
            val handler = DownloadStateHandler(index, pending.size, lock, infos, listener, sizes)
            downloader.download(pkg, callback?.let { both(handler, CallbackStateListener(it)) } ?: handler)
            manifest.recordPackage(pkg, baseUrl, overwrite = true)
        }
        tasks.map { ModelResolver.resolve(root, it) }.filterIsInstance<ModelResolver.ModelResult.Failure>()
            .firstOrNull()?.let { throw IOException(it.description) }
    }

    private fun both(first: OfflinePackageListener, second: OfflinePackageListener) = object : OfflinePackageListener {
        override fun onUnzipProgress(info: TmkOfflineModelPackageInfo) { first.onUnzipProgress(info); second.onUnzipProgress(info) }
        override fun onDownloadProgress(info: TmkOfflineModelPackageInfo) { first.onDownloadProgress(info); second.onDownloadProgress(info) }
        override fun onStateChanged(info: TmkOfflineModelPackageInfo) { first.onStateChanged(info); second.onStateChanged(info) }
    }
}
