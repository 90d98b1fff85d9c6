/*
 * Feeds one package's download events into shared state: every event is stamped with this
 * handler's index and count, then written into packages under lock through updatePackageInfo.
 * Unzip progress events then post unzip progress to listener on the main thread. Download progress
 * events also update sizeTracker and the overall progress before posting per-package download
 * progress. State changes only update the stored entry.
 */
package app.offline

import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo
import java.util.concurrent.locks.ReentrantLock

internal class DownloadStateHandler(
    private val index: Int,
    private val count: Int,
    private val lock: ReentrantLock,
    private val packages: MutableList<TmkOfflineModelPackageInfo>,
    private val listener: TmkOfflineModelDownloadListener?,
    private val sizeTracker: SizeTracker,
) : OfflinePackageListener {

    override fun onUnzipProgress(packageInfo: TmkOfflineModelPackageInfo) {
        val unzipping = packageInfo.copy(index = index, total = count)
        updatePackageInfo(lock, packages, listener, unzipping)
        runOnMainThread { notifyUnzipProgress(listener, unzipping) }
    }

    override fun onDownloadProgress(packageInfo: TmkOfflineModelPackageInfo) {
        val progress = packageInfo.copy(index = index, total = count)
        updatePackageInfo(lock, packages, listener, progress)
        sizeTracker.run {
            // The recorded size only grows: with 500 stored, an event reporting 800 stores 800,
            // while one reporting 300 or 0 leaves 500; a missing entry counts as 0.
            if (progress.totalBytes > 0 && progress.totalBytes > (sizes[progress.packageKey] ?: 0L)) {
                updateSize(progress.packageKey, progress.totalBytes)
            }
            // Negative downloaded byte counts are stored as 0.
            lastKnownSizes[progress.packageKey] = progress.downloadedBytes.coerceAtLeast(0)
        }
        // Overall progress is computed from sizeTracker after its sizes have been updated for this
        // package.
        reportTotalProgress(sizeTracker, listener)
        runOnMainThread { notifyDownloadProgress(listener, progress, index, count) }
    }

    override fun onStateChanged(packageInfo: TmkOfflineModelPackageInfo) {
        updatePackageInfo(lock, packages, listener, packageInfo.copy(index = index, total = count))
    }

    private companion object {
        private fun notifyDownloadProgress(
            listener: TmkOfflineModelDownloadListener?,
            packageInfo: TmkOfflineModelPackageInfo,
            index: Int,
            total: Int,
        ) {
            listener?.onOfflineModelDownloadProgress(packageInfo.packageKey, index, total, packageInfo.downloadedBytes, packageInfo.totalBytes)
        }

        private fun notifyUnzipProgress(
            listener: TmkOfflineModelDownloadListener?,
            packageInfo: TmkOfflineModelPackageInfo,
        ) {
            listener?.onOfflineModelUnzipProgress(packageInfo.packageKey, packageInfo.unzipProgress)
        }
    }
}
