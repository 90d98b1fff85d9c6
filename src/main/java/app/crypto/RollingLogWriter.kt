/*
 * Buffers written bytes into blocks of config.limit, optionally raw-deflates each block, encrypts
 * it with GCM parameters under a per-file content key and appends length-prefixed frames to a
 * file. openFile writes a header built from JweEncoder.encrypt and keeps the returned payload,
 * whose key, salt and digest writeBlock uses for every block. sequence numbers blocks within one
 * file and feeds both the nonce and the associated data. When a frame would push the file past
 * maxSize, the file is closed, shifted into numbered backups and reopened with a fresh header. The
 * public write, flush and close paths share one lock, and after close they do nothing.
 */
package app.crypto

import app.crypto2.StringDecryptor
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

class RollingLogWriter(
    private val file: File,
    private val config: DiagnosisRecipients,
    private val tag: String,
    private val maxSize: Long,
    private val maxBackups: Int,
    level: Int = DEFAULT_LEVEL
) : Closeable {
    private val lock = Any()
    private val buffer = ByteArrayOutputStream(config.limit + 512)
    /**
     * nowrap=true makes raw deflate output with no zlib header or checksum; null means blocks are
     * stored as written.
     */
    private val deflater = if (config.compression == JweEncoder.deflateCompression) Deflater(level, true) else null
    private var output: FileOutputStream? = null
    private var header: JweEncoder.EncryptedPayload? = null
    /**
     * Restarts at 0 for every new file and header, so each nonce under one content key is distinct
     * only while this counter keeps increasing.
     */
    private var sequence = 0L
    private var currentLength = 0L
    private var closed = false

    /**
     * Open errors are swallowed; output stays null, so the next write calls openFile again and
     * then throws.
     */
    fun openQuietly() {
        synchronized(lock) {
            if (!closed) runCatching { openFile() }
        }
    }

    fun write(bytes: ByteArray, offset: Int, length: Int) {
        // Written as offset > size - length so offset + length cannot overflow; for size 10,
        // offset 8 and length 5, 8 > 5 throws.
        if (offset < 0 || length < 0 || offset > bytes.size - length) {
            throw IndexOutOfBoundsException("offset=$offset length=$length size=${bytes.size}")
        }
        if (length == 0) return
        synchronized(lock) {
            if (closed) return
            openFile()
            var inputOffset = offset
            var remaining = length
            while (remaining > 0) {
                // For limit 4096 with 4000 bytes buffered, a 300-byte write copies 96 bytes, emits
                // a block, then buffers the other 204.
                val count = min(remaining, config.limit - buffer.size())
                buffer.write(bytes, inputOffset, count)
                inputOffset += count
                remaining -= count
                if (buffer.size() == config.limit) writeBlock()
            }
        }
    }

    fun writeText(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        write(bytes, 0, bytes.size)
    }

    fun flush() {
        synchronized(lock) {
            if (closed) return
            // A partial buffer becomes its own block, so flushing often yields blocks shorter than
            // limit.
            if (buffer.size() > 0) writeBlock()
            output?.flush()
        }
    }

    fun flushToDisk() {
        synchronized(lock) {
            if (closed) return
            if (buffer.size() > 0) writeBlock()
            output?.flush()
            output?.fd?.sync()
        }
    }

    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            // Each step runs in its own runCatching so a failed final block still lets the stream
            // close and the key be zeroed.
            runCatching { if (buffer.size() > 0) writeBlock() }
            runCatching { output?.flush() }
            runCatching { output?.close() }
            output = null
            header?.contentKey?.fill(0)
            header = null
            deflater?.end()
        }
    }

    /**
     * Has no lock of its own; the callers here hold lock. A non-empty existing file is rotated
     * away, so a new header never lands after old frames.
     */
    fun openFile() {
        if (output != null) return
        file.parentFile?.mkdirs()
        if (file.exists() && file.length() > 0L) rotateFiles()
        // The date is formatted while holding DATE_FORMAT because that one SimpleDateFormat is
        // shared by all writers.
        val protectedKeys = linkedMapOf(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(102, -50, -123, 70, 126, 123, -1, -67, 124, -59, -128),
                byteArrayOf(21, -86, -18, 25, 8, 30, -115, -50)
            ) to config.name,
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()) to
                StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()) to tag,
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()) to synchronized(DATE_FORMAT) { DATE_FORMAT.format(Date()) }
        )
        val payload = JweEncoder.encrypt(config.recipients, config.compression, config.limit, protectedKeys)
        val emptyBytes = JweEncoder.emptyBytes
        // File header: prefix, version byte, big-endian header length, header bytes
        val initialBytes = ByteArray(emptyBytes.size + 5 + payload.headerBytes.size)
        emptyBytes.copyInto(initialBytes)
        initialBytes[emptyBytes.size] = JweEncoder.version.toByte()
        // Header length goes into the four bytes after the version byte; a 3-byte prefix and a
        // 200-byte header give 208 bytes.
        with(JweEncoder) { initialBytes.writeIntBigEndian(payload.headerBytes.size, emptyBytes.size + 1) }
        payload.headerBytes.copyInto(initialBytes, emptyBytes.size + 5)
        output = FileOutputStream(file, false).also {
            // A header that cannot be written closes the stream before the failure goes on.
            runCatching {
                it.write(initialBytes)
                it.flush()
            }.onFailure { e -> it.close(); throw e }
        }
        header = payload
        sequence = 0L
        // The header is counted so that maxSize bounds the whole file.
        currentLength = initialBytes.size.toLong()
    }

    fun writeBlock() {
        val original = buffer.toByteArray()
        // The buffer is cleared first, so an exception later in this method loses this block's
        // data.
        buffer.reset()
        if (original.isEmpty()) return
        val payloadBytes = deflater?.let {
            it.reset()
            it.setInput(original)
            it.finish()
            val output = ByteArrayOutputStream(original.size)
            val data = ByteArray(4096)
            while (!it.finished()) {
                val count = it.deflate(data)
                if (count <= 0) break
                output.write(data, 0, count)
            }
            output.toByteArray()
        } ?: original
        // Estimated size of the frame: a 4-byte length prefix, the payload, and aesBlockSize for
        // the tag; a 1000-byte payload with 16 gives 1020.
        val frameLength = 4L + payloadBytes.size + JweEncoder.aesBlockSize
        // sequence > 0 keeps at least one block in each file, so a single oversized frame is
        // written instead of rotating before every block.
        if (maxSize > 0 && sequence > 0L && currentLength + frameLength > maxSize) {
            runCatching { output?.flush() }
            runCatching { output?.close() }
            output = null
            header?.contentKey?.fill(0)
            header = null
            rotateFiles()
            openFile()
        }
        // With no open file or header the block is dropped.
        val currentHeader = header ?: return
        val stream = output ?: return
        val cipher = Cipher.getInstance(BLOCK_TRANSFORMATION)
        val key = SecretKeySpec(
            currentHeader.contentKey,
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(35, -3, 105, 69, -35, 98, 18, -124)).ifEmpty { cipher.algorithm.substringBefore('/') }
        )
        // Nonce: salt followed by the big-endian block sequence number
        val nonce = ByteArray(JweEncoder.nonceLength)
        currentHeader.salt.copyInto(nonce)
        // Sequence 1 gives seven zero bytes then 1 after the salt.
        for (index in 0 until 8) {
            nonce[JweEncoder.saltLength + index] = (sequence ushr (56 - index * 8)).toByte()
        }
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(JweEncoder.gcmTagLength, nonce))
        val digest = currentHeader.digest
        // Associated data is the header digest plus the sequence, so a frame moved to another
        // position or another file fails GCM authentication.
        val aad = ByteArray(digest.size + 8)
        digest.copyInto(aad)
        for (index in 0 until 8) aad[digest.size + index] = (sequence ushr (56 - index * 8)).toByte()
        cipher.updateAAD(aad)
        val encrypted = cipher.doFinal(payloadBytes)
        val block = ByteArray(4 + encrypted.size)
        // The prefix holds the ciphertext length, which includes the GCM tag.
        with(JweEncoder) { block.writeIntBigEndian(encrypted.size, 0) }
        encrypted.copyInto(block, 4)
        stream.write(block)
        sequence += 1L
        currentLength += block.size
    }

    /**
     * With maxBackups 3, name.3 is deleted, name.2 becomes name.3, name.1 becomes name.2 and the
     * live file becomes name.1; maxBackups ≤ 0 just deletes the file.
     */
    fun rotateFiles() {
        if (maxBackups <= 0) {
            file.delete()
            return
        }
        File(file.parentFile, "${file.name}.$maxBackups").takeIf { it.exists() }?.delete()
        for (index in maxBackups - 1 downTo 1) {
            val source = File(file.parentFile, "${file.name}.$index")
            if (source.exists()) source.renameTo(File(file.parentFile, "${file.name}.${index + 1}"))
        }
        if (file.exists()) file.renameTo(File(file.parentFile, "${file.name}.1"))
    }

    companion object {
        /**
         * Deflater compression level, from 0 to 9.
         */
        private const val DEFAULT_LEVEL = 6
        val BLOCK_TRANSFORMATION = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-126, 12, 1, 34, -75, -69, 0, 112, -115, 38, 2, 108, -106, -100, 36, 49, -92),
            byteArrayOf(-61, 73, 82, 13, -14, -8, 77, 95)
        )
        private val DATE_FORMAT = SimpleDateFormat(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(77, 122, 8, 103, 122, 28, 48, 19, 80, 103, 81, 86, 31, 107, 16, 83, 14, 112, 2, 48, 4, 2, 46),
                byteArrayOf(52, 3, 113, 30, 87, 81, 125, 62)
            ),
            Locale.US
        )
    }
}
