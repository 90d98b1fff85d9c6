/*
 * Watches the crash-log directory for files that finish writing or are moved in. Files whose name
 * starts with a fixed decrypted prefix are handed to CrashReporter.
 */
package app.crashreport

import android.content.Context
import android.os.FileObserver
import app.crypto2.StringDecryptor
import java.io.File

internal class LogFileObserver(
    private val context: Context,
    private val crashLogDir: File,
    crashLogDirPath: String
) : FileObserver(
    crashLogDirPath,
    CLOSE_WRITE or MOVED_TO
) {

    /**
     * path is relative to the watched directory and may be null, so it is null-checked and then
     * resolved against crashLogDir.
     */
    override fun onEvent(event: Int, path: String?) {
        if (path != null && path.startsWith(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(56, 89, -73, -11, 7, 8, -6, 11, 41),
                    byteArrayOf(76, 54, -38, -105, 116, 124, -107, 101)
                )
            )
        ) {
            CrashReporter.reportPendingFile(context, File(crashLogDir, path))
        }
    }
}
