/*
 * Callback contract that reports the handling of an offline model package: its state changes
 * (downloading, unzipping), download progress and unzip progress.
 */
package app.offline;

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo;

public interface OfflinePackageListener {
    void onUnzipProgress(TmkOfflineModelPackageInfo info);
    void onDownloadProgress(TmkOfflineModelPackageInfo info);
    void onStateChanged(TmkOfflineModelPackageInfo info);
}
