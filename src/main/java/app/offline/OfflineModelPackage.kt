/*
 * Describes one downloadable offline model package and turns it into the library's package info
 * for state and progress reporting. The name is treated as "type/name". Version defaults to the
 * URL, so the manifest records the URL when no version is given.
 */
package app.offline

import app.crypto2.StringDecryptor
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageInfo
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File

internal data class OfflineModelPackage(
    val name: String,
    val url: String,
    val extractParentDir: File,
    val finalDir: File,
    val unzipContainerName: String,
    val version: String = url,
    val baseUrl: String,
) {
    /**
     * Gives a form of the name with no '/', so "ocr/en" becomes "ocr_en".
     */
    val safeName: String = name.replace('/', '_')
    /**
     * True only when the name equals a fixed decrypted constant.
     */
    val unnamed: Boolean = name == StringDecryptor.stringFog.decrypt(
        byteArrayOf(),
        byteArrayOf(18, -79, 84, -96, -5, 81, 96, -78)
    )

    /**
     * For "ocr/en", type is "ocr" and name is "en". A name without '/' is used whole for both.
     * Total bytes default to -1 when the caller gives none.
     */
    fun toPackageInfo(
        downloadState: TmkOfflineModelPackageState,
        downloadCurrentFile: Int = 0,
        downloadTotalFiles: Int = 0,
        downloadCurrentBytes: Long = 0L,
        downloadTotalBytes: Long = -1L,
        unzipProgress: Double = 0.0,
    ): TmkOfflineModelPackageInfo {
        return TmkOfflineModelPackageInfo(
            packageKey = name,
            type = name.substringBefore('/'),
            name = name.substringAfter('/'),
            state = downloadState,
            index = downloadCurrentFile,
            total = downloadTotalFiles,
            downloadedBytes = downloadCurrentBytes,
            totalBytes = downloadTotalBytes,
            unzipProgress = unzipProgress,
            localDirectory = finalDir.absolutePath,
        )
    }

    /**
     * Labels unzipContainerName as folderName and baseUrl as baseURL in the output.
     */
    override fun toString(): String =
        "TmkOfflineModelPackage(name=" + name + ", url=" + url + ", extractParentDir=" + extractParentDir +
            ", finalDir=" + finalDir + ", folderName=" + unzipContainerName + ", version=" + version +
            ", baseURL=" + baseUrl + ")"
}
