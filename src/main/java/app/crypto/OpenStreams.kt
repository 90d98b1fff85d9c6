/*
 * Registry of the encrypted log writers: openWriter hands out one RollingLogWriter per file and
 * keeps it until it is closed (by closeAll, by close of its directory, or by the
 * GuardedOutputStream that wraps it). All access goes through lock.
 */
package app.crypto

import java.io.File

object OpenStreams {
    const val DEFAULT_MAX_BYTES = 10L * 1024 * 1024
    private const val DEFAULT_BACKUPS = 3

    val lock = Any()

    /** Open writers by the absolute path of their file. */
    val writers = LinkedHashMap<String, RollingLogWriter>()

    /** Open writers with their file; a writer closed from outside is removed from here. */
    val files = LinkedHashMap<RollingLogWriter, File>()

    /** The open writers, as a GuardedOutputStream removes its own on close. */
    val openStreams: MutableSet<RollingLogWriter> get() = files.keys

    fun openWriter(
        file: File,
        recipients: DiagnosisRecipients,
        maxBytes: Long = DEFAULT_MAX_BYTES,
        backups: Int = DEFAULT_BACKUPS,
    ): RollingLogWriter? = synchronized(lock) {
        val path = file.absolutePath
        writers[path]?.takeIf { it in files }?.let { return it }
        RollingLogWriter(file, recipients, file.name, maxBytes, backups).also {
            writers[path] = it
            files[it] = file
        }
    }

    /** Closes the writers of files under dir (or of dir itself). */
    fun close(dir: File) = synchronized(lock) {
        val root = dir.absoluteFile
        files.entries.filter { (_, file) -> file.absoluteFile.startsWith(root) }.forEach { (writer, file) ->
            files.remove(writer)
            writers.remove(file.absolutePath)
            runCatching { writer.close() }
        }
    }

    fun closeAll() = synchronized(lock) {
        files.keys.forEach { runCatching { it.close() } }
        files.clear()
        writers.clear()
    }
}
