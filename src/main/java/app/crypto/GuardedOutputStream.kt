package app.crypto

import java.io.OutputStream

/**
 * A pass-through OutputStream that delegates to a [RollingLogWriter].
 */
class GuardedOutputStream internal constructor(
    private val target: RollingLogWriter
) : OutputStream() {

    override fun write(b: Int) {
        target.write(byteArrayOf(b.toByte()), 0, 1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        target.write(b, off, len)
    }

    override fun flush() {
        target.flush()
    }

    override fun close() {
        // Unregisters the writer and closes it; close failures are ignored.
        synchronized(OpenStreams.lock) {
            OpenStreams.openStreams.remove(target)
            runCatching { target.close() }
        }
    }
}
