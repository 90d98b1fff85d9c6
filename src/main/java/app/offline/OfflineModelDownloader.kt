/*
 * Downloads an offline model package over HTTP into a temporary zip under rootDir, resuming from
 * any partial file left by an earlier attempt. It then extracts the zip beside the install
 * location, validates the result with ModelCheck and swaps it into pkg.finalDir, keeping the old
 * copy until the swap succeeds. download drives the sequence: downloadWithRetry, fetchToFile and
 * openDownloadResponse fetch the bytes, then ZipExtractor and installPackage finish the job. All
 * of these share the cancelled flag and the activeCalls set, so cancelActiveCalls from another
 * thread aborts in-flight requests and makes later checkpoints throw InterruptedException. Nothing
 * in the class clears the flag again.
 */
package app.offline

import app.crypto2.StringDecryptor
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState.DOWNLOADING
import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState.UNZIPPING
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.headersContentLength

internal class OfflineModelDownloader(private val rootDir: File) {

    companion object {
        @JvmField
        val LOG_TAG: String = StringDecryptor.stringFog.decrypt(
            byteArrayOf(
                -5, -16, 42, 30, 119, 88, -21, -110, -37, -14, 41, 30, 90, 89, -7, -79,
                -40, -7, 45, 22, 123, 68,
            ),
            byteArrayOf(-76, -106, 76, 114, 30, 54, -114, -33),
        )
        /**
         * Gives three attempts in total, with waits of 300 ms after the first failure and 600 ms
         * after the second.
         */
        private const val AUTO_RETRY_COUNT = 2
        private const val RETRY_BASE_DELAY_MS = 300L
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * newBuilder keeps the main client's connection pool and settings and only shortens the
     * timeouts, so the HEAD probe fails fast.
     */
    private val probeClient = client.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
    private val cancelled = AtomicBoolean(false)
    /**
     * A concurrent set lets cancelActiveCalls iterate while worker threads add and remove calls.
     */
    private val activeCalls = ConcurrentHashMap.newKeySet<Call>()

    fun cancelActiveCalls() {
        // The flag is set before cancelling, so a call registered after this loop is still stopped
        // at its next flag check.
        cancelled.set(true)
        for (call in activeCalls) call.cancel()
    }

    /** 任意失败返回 null。 */
    fun fetchContentLength(pkg: OfflineModelPackage): Long? {
        // Sends a HEAD request through probeClient. runCatching turns any exception, including a
        // cancelled call, into null, and a non-2xx response or a length that is not positive also
        // gives null.
        if (cancelled.get()) return null
        return runCatching {
            val req = Request.Builder().url(pkg.url).head().build()
            val call = probeClient.newCall(req)
            activeCalls.add(call)
            try {
                call.execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    // When the header's name is empty, OkHttp's own reading of the response's length is used.
                    (resp.header(
                        StringDecryptor.stringFog.decrypt(
                            byteArrayOf(),
                            byteArrayOf(58, -56, -94, -113, 104, 60, 60, -7),
                        ),
                    )?.toLongOrNull() ?: resp.headersContentLength()).takeIf { it > 0 }
                }
            } finally {
                activeCalls.remove(call)
            }
        }.getOrNull()
    }

    /**
     * Throws InterruptedException once cancelled, IOException when every attempt fails or the
     * package is invalid, and SecurityException for paths outside rootDir. A failed download keeps
     * the partial zip so the next call can resume; failures after the download delete both the zip
     * and the extraction directory.
     */
    fun download(
        pkg: OfflineModelPackage,
        listener: OfflinePackageListener,
    ) {
        if (cancelled.get()) {
            throw InterruptedException(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        -124, -82, -81, -90, 120, 16, -40, 0, -122, -89, -83, -81, 125, 94, -39, 79,
                        -100, -90, -91, -91, 112, 26, -99, 67, -118, -90, -86, -81, 125, 18, -40, 68,
                    ),
                    byteArrayOf(-21, -56, -55, -54, 17, 126, -67, 32),
                ),
            )
        }

        checkWithinRoot(pkg.extractParentDir)
        val tmpZip = resolveTempZip(pkg)
        // Sitting beside the final directory lets installPackage try a plain rename before it
        // falls back to copying.
        val tmpDir = File(pkg.extractParentDir, ".${pkg.unzipContainerName}.unzipping.tmp")

        listener.onStateChanged(pkg.toPackageInfo(DOWNLOADING))
        downloadWithRetry(pkg, tmpZip, listener)
        if (cancelled.get()) {
            throw InterruptedException(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        4, -88, 63, -43, 64, 23, 68, 98, 6, -95, 61, -36, 69, 89, 69, 45,
                        28, -96, 53, -42, 72, 29, 1, 33, 10, -96, 58, -36, 69, 21, 68, 38,
                    ),
                    byteArrayOf(107, -50, 89, -71, 41, 121, 33, 66),
                ),
            )
        }

        listener.onStateChanged(pkg.toPackageInfo(UNZIPPING))
        // Clears anything left by an earlier interrupted extraction.
        tmpDir.deleteRecursively()
        try {
            ZipExtractor.extract(
                zipFile = tmpZip,
                targetDir = tmpDir,
                shouldCancel = { cancelled.get() },
                onProgress = { fraction ->
                    listener.onUnzipProgress(
                        pkg.toPackageInfo(
                            downloadState = UNZIPPING,
                            unzipProgress = fraction,
                        ),
                    )
                },
            )
            // If the archive holds a top-level folder named unzipContainerName, only that folder
            // is installed; otherwise the whole extraction root is. For example, with container
            // "foo", entries under "foo/" make tmpDir/foo the source.
            val sourceDir = File(tmpDir, pkg.unzipContainerName).takeIf(File::isDirectory) ?: tmpDir
            val status = ModelCheck.checkDirectory(
                dir = sourceDir,
                requiresMic = !pkg.unnamed,
            )
            if (status != ModelCheck.CheckStatus.OK) {
                throw IOException("downloaded model package invalid: ${pkg.name} ($status)")
            }
            installPackage(pkg, sourceDir, tmpDir)
            tmpZip.delete()
        } catch (t: Throwable) {
            tmpDir.deleteRecursively()
            tmpZip.delete()
            throw t
        }
    }

    private fun resolveTempZip(pkg: OfflineModelPackage): File {
        val dir = File(rootDir, StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())).also { it.mkdirs() }
        // The name depends only on the package, so a later attempt finds the same partial file and
        // resumes from its length.
        return File(dir, "${pkg.safeName}.zip.tmp")
    }

    /** 取消或中断不重试；其余失败重试。 */
    private fun downloadWithRetry(
        pkg: OfflineModelPackage,
        tmpZip: File,
        listener: OfflinePackageListener,
    ) {
        var lastError: Throwable? = null
        repeat(AUTO_RETRY_COUNT + 1) { attempt ->
            try {
                fetchToFile(pkg, tmpZip, listener)
                return
            } catch (t: Throwable) {
                lastError = t
                // Cancellation is rethrown at once, with no log entry and no wait.
                if (cancelled.get() || t is InterruptedException) throw t
                SdkDiagnosisManager.logSdk(
                    LOG_TAG,
                    "download retry ${attempt + 1}/$AUTO_RETRY_COUNT failed: ${pkg.name}",
                    'W',
                    t,
                )
                // There is no sleep after the final attempt.
                if (attempt < AUTO_RETRY_COUNT) {
                    Thread.sleep(RETRY_BASE_DELAY_MS * (attempt + 1))
                }
            }
        }
        throw IOException("download failed: ${lastError?.message}", lastError)
    }

    private fun fetchToFile(
        pkg: OfflineModelPackage,
        tmpZip: File,
        listener: OfflinePackageListener,
    ) {
        tmpZip.parentFile?.mkdirs()
        // The length of the partial file is the resume offset.
        var downloadedBytes = if (tmpZip.exists()) tmpZip.length() else 0L
        openDownloadResponse(pkg, downloadedBytes).use { resp ->
            if (downloadedBytes > 0 && resp.code == 416) {
                tmpZip.delete()
                fetchToFile(pkg, tmpZip, listener)
                return
            }
            // Appending a full 200 body to the partial file would corrupt it, so the download
            // restarts from scratch.
            if (downloadedBytes > 0 && resp.code != 206) {
                // 服务端未返回 206 表示未接受断点
                tmpZip.delete()
                fetchToFile(pkg, tmpZip, listener)
                return
            }
            // Any non-2xx response fails this attempt, and downloadWithRetry may then retry it.
            if (!resp.isSuccessful && resp.code != 206) {
                throw IOException("HTTP ${resp.code} ${resp.message}")
            }
            val body =
                resp.body ?: throw IOException(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(
                            49, -80, -36, 11, 50, 79, 37, 77, 39, -83, -61, 17, 56, 10, 119, 74,
                            59, -71, -43,
                        ),
                        byteArrayOf(84, -35, -84, 127, 75, 111, 87, 40),
                    ),
                )
            // A 206 body holds only the remainder, so the expected total is the offset plus its
            // length. For example, 4,000 bytes on disk plus a content length of 6,000 gives
            // 10,000. An unknown length of -1 is kept as is and disables the final check.
            val expectedBytes = body.contentLength().let { contentLength ->
                if (resp.code == 206 && contentLength > 0) downloadedBytes + contentLength else contentLength
            }
            // Without append, FileOutputStream truncates the file, which is what a fresh download
            // needs.
            val append = downloadedBytes > 0

            body.byteStream().use { input ->
                FileOutputStream(tmpZip, append).use { out ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        // Checked once per 16 KiB chunk, because the call has already left
                        // activeCalls and cancelActiveCalls can no longer cancel it.
                        if (cancelled.get()) {
                            throw InterruptedException(
                                StringDecryptor.stringFog.decrypt(
                                    byteArrayOf(
                                        110, -104, -46, 93, -99, -105, -6, -26, 108, -111, -48, 84, -104, -39, -5, -87,
                                        118, -112, -40, 94, -107, -99, -65, -91, 96, -112, -41, 84, -104, -107, -6, -94,
                                    ),
                                    byteArrayOf(1, -2, -76, 49, -12, -7, -97, -58),
                                ),
                            )
                        }
                        val read = input.read(buffer)
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                        downloadedBytes += read
                        // The reported count includes the resumed bytes, so progress does not jump
                        // back to zero after a resume.
                        listener.onDownloadProgress(
                            pkg.toPackageInfo(
                                downloadState = DOWNLOADING,
                                downloadCurrentBytes = downloadedBytes,
                                downloadTotalBytes = expectedBytes,
                            ),
                        )
                    }
                }
            }

            // The bytes stay on disk, so the next attempt uses their length as its resume offset.
            if (expectedBytes > 0 && downloadedBytes != expectedBytes) {
                throw IOException(
                    "content length mismatch: expected=$expectedBytes actual=$downloadedBytes",
                )
            }
        }
    }

    /**
     * Returns an open Response that the caller must close. The call is removed from activeCalls as
     * soon as execute returns its headers.
     */
    private fun openDownloadResponse(
        pkg: OfflineModelPackage,
        downloadedBytes: Long,
    ): Response {
        if (cancelled.get()) {
            throw InterruptedException(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        -20, 28, -119, -31, -115, -91, 104, -68, -18, 21, -117, -24, -120, -21, 105, -13,
                        -12, 20, -125, -30, -123, -81, 45, -1, -30, 20, -116, -24, -120, -89, 104, -8,
                    ),
                    byteArrayOf(-125, 122, -17, -115, -28, -53, 13, -100),
                ),
            )
        }
        val request = Request.Builder()
            .url(pkg.url)
            .apply {
                // Only a resumed download sends "bytes=N-", which asks the server for everything
                // from offset N onward.
                if (downloadedBytes > 0) {
                    header(
                        StringDecryptor.stringFog.decrypt(
                            byteArrayOf(-73, 99, -82, -107, -81),
                            byteArrayOf(-27, 2, -64, -14, -54, 85, 79, 69),
                        ),
                        "bytes=$downloadedBytes-",
                    )
                }
            }
            .build()
        val call = client.newCall(request)
        activeCalls.add(call)
        try {
            return call.execute()
        } finally {
            activeCalls.remove(call)
        }
    }

    /**
     * Moves the current install aside into previousDir, moves sourceDir into finalDir and deletes
     * the backup only after that succeeds. If it fails, finalDir is cleared and the backup is put
     * back.
     */
    private fun installPackage(pkg: OfflineModelPackage, sourceDir: File, tmpDir: File) {
        pkg.extractParentDir.mkdirs()
        checkWithinRoot(pkg.finalDir)
        val previousDir = File(pkg.extractParentDir, ".${pkg.unzipContainerName}.previous.tmp")
        previousDir.deleteRecursively()
        if (pkg.finalDir.exists()) {
            // When rename fails, for instance across filesystems, the old install is copied and
            // then deleted. If the delete fails, the backup is dropped and the install stops
            // before touching finalDir.
            if (!pkg.finalDir.renameTo(previousDir)) {
                pkg.finalDir.copyRecursively(previousDir, overwrite = true)
                if (!pkg.finalDir.deleteRecursively()) {
                    previousDir.deleteRecursively()
                    throw IOException("failed to prepare previous model backup: ${pkg.name}")
                }
            }
        }
        var installed = false
        try {
            if (!sourceDir.renameTo(pkg.finalDir)) {
                // A copy, unlike a rename, can leave finalDir partly written, so it is checked
                // with ModelCheck.isInstalled before the source is removed.
                sourceDir.copyRecursively(pkg.finalDir, overwrite = true)
                if (!ModelCheck.isInstalled(pkg)) {
                    throw IOException("failed to install validated model package: ${pkg.name}")
                }
                sourceDir.deleteRecursively()
            }
            // The finally block reads this flag to decide whether to restore the backup.
            installed = true
            previousDir.deleteRecursively()
        } finally {
            if (!installed) {
                pkg.finalDir.deleteRecursively()
                // The restore uses the same rename-then-copy approach as the backup.
                if (previousDir.exists() && !previousDir.renameTo(pkg.finalDir)) {
                    previousDir.copyRecursively(pkg.finalDir, overwrite = true)
                    previousDir.deleteRecursively()
                }
            }
        }
        // When sourceDir was tmpDir itself and was renamed away, this finds nothing left to
        // delete.
        tmpDir.deleteRecursively()
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so root/../x is rejected. The separator
     * suffix stops a sibling such as /data/models2 from matching the root /data/models. The root
     * itself is accepted.
     */
    private fun checkWithinRoot(target: File) {
        val root = rootDir.canonicalFile.path
        val path = target.canonicalFile.path
        if (path != root && !path.startsWith(root + File.separator)) {
            throw SecurityException("offline model path outside root: ${target.absolutePath}")
        }
    }
}
