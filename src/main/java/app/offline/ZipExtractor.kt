/*
 * Unpacks every entry of a zip archive into a target directory, verifying that each path stays
 * inside that directory and that each file's length and CRC-32 match the entry's recorded values.
 * The caller's cancellation predicate is polled before every entry and before every buffer read.
 * The progress callback receives the fraction of entries finished, counting directories and files
 * equally.
 */
package app.offline

import app.crypto2.StringDecryptor
import java.io.File
import java.io.FileOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipException
import java.util.zip.ZipFile

object ZipExtractor {

    fun extract(
        zipFile: File,
        targetDir: File,
        shouldCancel: () -> Boolean,
        onProgress: (Double) -> Unit,
    ) {
        targetDir.mkdirs()
        val canonicalTargetDir = targetDir.canonicalFile

        ZipFile(zipFile).use { zip ->
            val total = zip.size().coerceAtLeast(1)
            var done = 0
            val entries = zip.entries()
            // One 16 KiB buffer is reused for every entry.
            val buffer = ByteArray(16384)
            while (entries.hasMoreElements()) {
                if (shouldCancel()) {
                    throw InterruptedException(
                        StringDecryptor.stringFog.decrypt(
                            byteArrayOf(
                                127, -99, 8, 61, 123, -20, -76, 44, 125, -108, 10, 52, 126, -94, -75, 99,
                                103, -107, 2, 62, 115, -26, -15, 111, 113, -107, 13, 52, 126, -18, -76, 104,
                            ),
                            byteArrayOf(16, -5, 110, 81, 18, -126, -47, 12),
                        )
                    )
                }
                val entry = entries.nextElement()
                // Canonicalising resolves .. segments and symlinks, so an entry named ../x lands
                // outside targetDir and fails the prefix test below.
                val outFile = File(targetDir, entry.name).canonicalFile
                // Appending the separator stops a sibling such as target-old from passing as a
                // prefix of target, and the equality test admits an entry that resolves to
                // targetDir itself.
                if (!outFile.path.startsWith(canonicalTargetDir.path + File.separator) &&
                    outFile != canonicalTargetDir
                ) {
                    throw SecurityException("Zip entry outside target dir: ${entry.name}")
                }
                if (entry.isDirectory) {
                    outFile.mkdirs()
                    done++
                    onProgress(done / total.toDouble())
                    continue
                }

                // Parents are created here because a file entry may come before its directory
                // entry, or have none at all.
                outFile.parentFile?.mkdirs()
                var bytesWritten = 0L
                val crc = CRC32()
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(outFile).use { output ->
                        while (true) {
                            if (shouldCancel()) {
                                throw InterruptedException(
                                    StringDecryptor.stringFog.decrypt(
                                        byteArrayOf(
                                            9, -6, -20, 33, 108, -36, -11, 83, 11, -13, -18, 40, 105, -110, -12, 28,
                                            17, -14, -26, 34, 100, -42, -80, 16, 7, -14, -23, 40, 105, -34, -11, 23,
                                        ),
                                        byteArrayOf(102, -100, -118, 77, 5, -78, -112, 115),
                                    )
                                )
                            }
                            val read = input.read(buffer)
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            crc.update(buffer, 0, read)
                            bytesWritten += read.toLong()
                        }
                    }
                }

                // Verify the extracted size and CRC against the values recorded in the entry.
                if (entry.size >= 0 && bytesWritten != entry.size) {
                    throw ZipException("ZIP entry size mismatch: ${entry.name} expected=${entry.size} actual=$bytesWritten")
                }
                if (entry.crc >= 0 && crc.value != entry.crc) {
                    throw ZipException("ZIP entry CRC mismatch: ${entry.name}")
                }

                // Example: an archive of 3 files and 1 directory reports 0.25, 0.5, 0.75 and 1.0
                // as each entry completes.
                done++
                onProgress(done / total.toDouble())
            }
        }
    }
}
