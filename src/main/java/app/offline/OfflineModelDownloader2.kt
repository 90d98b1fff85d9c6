/*
 * Download state of a package as the manifest records it: NOT_DOWNLOADED when the manifest has no
 * entry for it, NEED_UPDATE when the recorded version or base URL differs from the package's, and
 * null when the manifest holds this very package (the files then decide).
 */
package app.offline

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File

internal object OfflineModelDownloader2 {

    fun getPackageState(rootDir: File, manifestStore: OfflineManifestStore, pkg: OfflineModelPackage): TmkOfflineModelPackageState? {
        val manifest = manifestStore.readManifest()
        val entry = manifest.packages[pkg.name] ?: return TmkOfflineModelPackageState.NOT_DOWNLOADED
        if (entry.version != pkg.version || manifest.baseURL != pkg.baseUrl) return TmkOfflineModelPackageState.NEED_UPDATE
        return null
    }
}
