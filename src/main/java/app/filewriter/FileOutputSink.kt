/*
 * Adapts OutputStream to LogWriter: each write hands a copied slice to LogWriter.appendBytes for
 * the file, and close only sets a flag that silences later writes.
 */
package app.filewriter

import java.io.File
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

class FileOutputSink(file: File) : OutputStream() {
    val file = file
    val closed = AtomicBoolean(false)

    override fun write(b: Int) {
        write(byteArrayOf(b.toByte()))
    }

    override fun write(
        b: ByteArray,
        off: Int,
        len: Int,
    ) {
        // Data written after close is discarded
        if (closed.get()) return
        if (len <= 0) return
        // copyOfRange throws if off or len run past the end of b.
        val chunk = b.copyOfRange(off, off + len)
        LogWriter.appendBytes(file, chunk)
    }

    override fun flush() {
    }

    override fun close() {
        closed.set(true)
    }

}
