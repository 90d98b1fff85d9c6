/*
 * Shared steps of a package download: updatePackageInfo replaces a package's entry (by packageKey)
 * in the shared list under lock and posts the new list to the listener; reportTotalProgress posts
 * the bytes downloaded over all packages against their known total; runOnMainThread runs a block
 * on the main thread, at once when already there.
 */
package app.offline

import android.os.Handler
import android.os.Looper
import co.rendania.translation.offlinemodel.TmkOfflineModelDownloadListener
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal fun updatePackageInfo(
    lock: ReentrantLock,
    packages: MutableList<TmkOfflineModelPackageInfo>,
    listener: TmkOfflineModelDownloadListener?,
    info: TmkOfflineModelPackageInfo,
) {
    val snapshot = lock.withLock {
        val index = packages.indexOfFirst { it.packageKey == info.packageKey }
        if (index >= 0) packages[index] = info else packages.add(info)
        packages.toList()
    }
    if (listener != null) runOnMainThread { listener.onOfflineModelPackageInfosChanged(snapshot) }
}

internal fun reportTotalProgress(sizeTracker: SizeTracker, listener: TmkOfflineModelDownloadListener?) {
    if (listener == null) return
    val downloaded = sizeTracker.lastKnownSizes.values.sum()
    val total = sizeTracker.totalSize.get()
    runOnMainThread { listener.onOfflineModelTotalProgress(downloaded, total) }
}

internal fun runOnMainThread(block: () -> Unit) {
    val mainLooper = Looper.getMainLooper()
    if (Looper.myLooper() == mainLooper) block() else Handler(mainLooper).post(block)
}
