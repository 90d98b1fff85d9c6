/*
 * Adapts package events to an OfflineModelManager.DownloadCallback. Download progress passes the
 * package key with downloaded and total bytes to onProgress, state changes are only logged through
 * SdkDiagnosisManager with the key and state, and unzip progress is dropped.
 */
package app.offline

import app.crypto2.StringDecryptor
import co.rendania.offlinesdk.OfflineModelManager
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo

internal class CallbackStateListener(private val callback: OfflineModelManager.DownloadCallback) : OfflinePackageListener {
    // Nothing is forwarded to the callback for this event.
    override fun onUnzipProgress(packageInfo: TmkOfflineModelPackageInfo) {}

    override fun onDownloadProgress(packageInfo: TmkOfflineModelPackageInfo) {
        callback.onProgress(
            packageInfo.packageKey,
            packageInfo.downloadedBytes,
            packageInfo.totalBytes,
        )
    }

    override fun onStateChanged(packageInfo: TmkOfflineModelPackageInfo) {
        // The log tag is decrypted at call time, and the message carries the package key and its
        // state so that a package's state changes can be traced.
        SdkDiagnosisManager.logSdk(
            StringDecryptor.decrypt(
                byteArrayOf(
                    -59, 116, -92, 39, 32, 97, 124, -30, -1, 124, -126, 7, 34, 98, 124, -58, -16, 119, -82, 15, 35, 117
                ), byteArrayOf(-111, 25, -49, 104, 70, 7, 16, -117)
            ),
            "package state ${packageInfo.packageKey}: ${packageInfo.state}"
        )
    }
}
