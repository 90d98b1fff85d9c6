/*
 * Callback contract for offline-model downloads, reporting named events with untyped arguments,
 * per-file download and unzip progress, byte totals across all files, package list changes,
 * readiness and numeric error codes.
 */
package co.rendania.translation.offlinemodel

interface TmkOfflineModelDownloadListener {
    fun onOfflineModelEvent(name: String, args: Any?)
    fun onOfflineModelDownloadProgress(
        fileName: String,
        index: Int,
        total: Int,
        downloaded: Long,
        fileTotal: Long,
    )

    fun onOfflineModelUnzipProgress(fileName: String, progress: Double)
    fun onOfflineModelTotalProgress(downloadedBytesAll: Long, totalBytesAll: Long)
    fun onOfflineModelReady()
    fun onOfflineModelPackageInfosChanged(packages: List<TmkOfflineModelPackageInfo>)
    fun onOfflineModelError(code: Int, message: String)
}
