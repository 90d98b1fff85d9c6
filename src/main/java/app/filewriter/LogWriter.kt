/*
 * Routes log output to one shared RotatingFileWriter: appendBytes and createFilesAsync hand work
 * to it, and a shutdown hook flushes it when the JVM exits. formatLine and formatMessage build
 * timestamped text lines using a date formatter kept per thread.
 */
package app.filewriter

import app.crypto2.StringDecryptor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LogWriter {
    val writer = RotatingFileWriter(10485760L, 2048)

    // Flush pending writes on JVM exit
    init {
        Runtime.getRuntime().addShutdownHook(
            Thread(
                { flushWriter() },
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(26, 0, -107, -88, -24, 45, 38, -16, 0, 2, -115, -20, -1, 105, 52, -1, 27, 25, -102, -22, -5, 42),
                    byteArrayOf(110, 109, -2, -123, -116, 68, 71, -105)
                )
            )
        )
    }

    fun flushWriter() {
        // The shutdown hook calls this too, and the 2000L limit is passed to awaitFlush.
        writer.awaitFlush(2000L)
    }

    fun createFilesAsync(files: List<File>) {
        writer.submitTask { createFiles(files) }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance from
     * createDateFormat.
     */
    val dateFormatHolder: ThreadLocal<SimpleDateFormat> = ThreadLocal.withInitial { 
        createDateFormat()
    }

    fun createDateFormat(): SimpleDateFormat {
        return SimpleDateFormat(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(63, 43, 48, -79, -117, -107, 55, 79, 34, 54, 105, -128, -18, -30, 23, 15, 124, 33, 58, -26, -11, -117, 41),
                byteArrayOf(70, 82, 73, -56, -90, -40, 122, 98)
            ),
            Locale.getDefault()
        )
    }

    fun createFiles(files: List<File>) {
        for (file in files) {
            val parentDir = file.parentFile
            // Missing parent directories are made first, a null parent is skipped, and files that
            // already exist are left as they are.
            parentDir?.mkdirs()
            if (!file.exists()) {
                file.createNewFile()
            }
        }
    }

    fun formatLine(level: Char, tag: String, msg: String): String {
        return "${dateFormatHolder.get().format(Date())} $level $tag: $msg"
    }

    fun formatMessage(msg: String): String {
        var line = msg.trim()
        if (!line.startsWith(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-111, 108, -109),
                    byteArrayOf(114, -20, 3, 9, -1, 25, -108, -74)
                )
            )
        ) {
            line = "\u3010Default\u3011 $line"
        }
        return "${dateFormatHolder.get().format(Date())} $line"
    }

    fun appendBytes(file: File, bytes: ByteArray) {
        writer.writeBytes(file, bytes)
    }
}
