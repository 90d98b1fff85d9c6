/*
 * Callback contract that reports how handling of an offline model package ended: ready, failed or
 * cancelled.
 */
package app.offline;

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo;

public interface OfflinePackageListener {
    void onPackageReady(TmkOfflineModelPackageInfo info);
    void onPackageFailed(TmkOfflineModelPackageInfo info);
    void onPackageCancelled(TmkOfflineModelPackageInfo info);
}
