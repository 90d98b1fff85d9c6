/*
 * Immutable per-package snapshot of key, type, name, state, progress counters and local directory,
 * as passed in lists to the package-info listener callback.
 */
package co.rendania.translation.offlinemodel

data class TmkOfflineModelPackageInfo(
    val packageKey: String,
    val type: String,
    val name: String,
    val state: TmkOfflineModelPackageState,
    val index: Int = 0,
    val total: Int = 0,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = -1,
    val unzipProgress: Double = 0.0,
    val localDirectory: String,
)
