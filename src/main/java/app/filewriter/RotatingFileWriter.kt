/*
 * Buffers byte records bound for files in a byte-limited in-memory queue and appends them on one
 * daemon worker thread, renaming or trimming a target file once the next append would push it past
 * maxFileBytes. writeLine and writeBytes hand records to enqueue, which evicts the oldest records
 * to stay within maxQueueBytes and then calls scheduleDrain so that only one drain task at a time
 * reaches the worker. pendingRecords and queuedBytes are shared by callers and the worker and are
 * only touched under queueLock. A second single-thread executor runs callbacks, and awaitFlush
 * waits behind that executor before draining everything still buffered.
 */
package app.filewriter

import app.crypto2.StringDecryptor
import java.io.File
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * capacity bounds the worker's task queue, with zero or less becoming 1; maxQueueBytes defaults to
 * 5,242,880 bytes; onBeforeWrite runs on the writing thread before every append.
 */
class RotatingFileWriter(
    private val maxFileBytes: Long,
    capacity: Int,
    private val maxQueueBytes: Long = 5L * 1024L * 1024L,
    private val onBeforeWrite: () -> Unit = {},
) {
    // bytes is the amount counted against maxQueueBytes, and writeLine and writeBytes set it to
    // content.size.
    data class BufferedRecord(
        val file: File,
        val content: ByteArray,
        val bytes: Long
    )

    // onRejected keeps a rejected runnable only if it is of this type.
    class TaskRunnable(val task: () -> Unit) : Runnable {
        override fun run() {
            task()
        }
    }

    // This bounded deque is shared with workerExecutor, and awaitFlush offers to it directly
    // rather than through execute.
    private val taskQueue = LinkedBlockingDeque<Runnable>(capacity.coerceAtLeast(1))
    private val pendingRecords = ArrayDeque<BufferedRecord>()
    private val queueLock = Any()
    // Stays true while a drain task is submitted or running, so concurrent enqueue calls post at
    // most one.
    private val drainScheduled = AtomicBoolean(false)
    // Set by createWorkerThread so that awaitFlush can tell when it is called from the worker,
    // which would otherwise wait on a task queued behind itself.
    private val workerThread = AtomicReference<Thread?>(null)
    private val rejectCount = AtomicLong(0L)
    // Sum of bytes over pendingRecords.
    private var queuedBytes = 0L
    // When true, an oversized file is trimmed in place instead of being renamed to a backup.
    val trimOnRotate = AtomicBoolean(false)

    private val workerExecutor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        taskQueue,
        ThreadFactory { runnable -> createWorkerThread(runnable) },
        RejectedExecutionHandler { runnable, _ -> onRejected(runnable) }
    ).apply {
        // Creates the worker at construction, so workerThread is set before the first task
        // arrives.
        prestartCoreThread()
    }

    private val callbackExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(::createDaemonThread)

    private fun createWorkerThread(runnable: Runnable): Thread {
        return Thread(
            runnable,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(115, -79, 48, 69, -93, 73, 103, 39, 105, -77, 40, 1, -76, 13, 113, 50, 110, -88, 62, 26),
                byteArrayOf(7, -36, 91, 104, -57, 32, 6, 64)
            )
        ).also { it.isDaemon = true }.also { thread ->
            workerThread.set(thread)
        }
    }

    // A rejected TaskRunnable takes the place of the first queued task that is not one.
    private fun onRejected(runnable: Runnable) {
        rejectCount.incrementAndGet()
        if (runnable is TaskRunnable) {
            // Example: with queue [A, T1], where only T1 is a TaskRunnable, a rejected T2 removes
            // A and leaves [T1, T2]; other rejected runnables are discarded.
            val oldest = taskQueue.firstOrNull { it !is TaskRunnable }
            if (oldest == null || !taskQueue.remove(oldest)) return
            taskQueue.offerLast(runnable)
        }
    }

    fun enqueue(record: BufferedRecord) {
        // A record larger than the whole budget is dropped, since no amount of eviction could make
        // room for it.
        if (record.bytes > maxQueueBytes) return
        synchronized(queueLock) {
            // Example: with a budget of 10, queued sizes [4, 4] and a new record of 5, the first 4
            // is evicted, 4 + 5 = 9 fits, and the queue becomes [4, 5].
            while (queuedBytes + record.bytes > maxQueueBytes && pendingRecords.isNotEmpty()) {
                val removed = pendingRecords.removeFirst()
                queuedBytes -= removed.bytes
            }
            if (queuedBytes + record.bytes <= maxQueueBytes) {
                pendingRecords.addLast(record)
                queuedBytes += record.bytes
            }
        }
        scheduleDrain()
    }

    private fun scheduleDrain() {
        if (!drainScheduled.compareAndSet(false, true)) return
        try {
            // The finally block clears the flag and then checks again under the lock, so a record
            // added after the batch's last check still gets a drain. As a TaskRunnable, a drain
            // that finds the task queue full takes the place of a queued task.
            workerExecutor.execute(TaskRunnable {
                try {
                    drainBatch()
                } finally {
                    drainScheduled.set(false)
                    synchronized(queueLock) {
                        if (pendingRecords.isNotEmpty()) scheduleDrain()
                    }
                }
            })
        } catch (_: Throwable) {
            // Releasing the flag lets a later enqueue try again, and the records stay buffered.
            drainScheduled.set(false)
            rejectCount.incrementAndGet()
        }
    }

    private fun drainBatch() {
        // Writing at most 128 records per task lets other queued tasks run between batches, and
        // the rescheduling in scheduleDrain covers the rest.
        repeat(128) {
            val record = synchronized(queueLock) {
                if (pendingRecords.isEmpty()) return
                pendingRecords.removeFirst().also { queuedBytes -= it.bytes }
            }
            // The record is already removed, so a failed write loses it without a retry.
            runCatching { writeRecord(record) }
        }
    }

    // Unlike drainBatch this has no batch limit, and only awaitFlush's task calls it.
    private fun drainAll() {
        while (true) {
            val record = synchronized(queueLock) {
                if (pendingRecords.isEmpty()) return
                pendingRecords.removeFirst().also { queuedBytes -= it.bytes }
            }
            runCatching { flushRecord(record) }
        }
    }

    private fun writeRecord(record: BufferedRecord) {
        appendAndRotate(record.file, record.content)
    }

    private fun flushRecord(record: BufferedRecord) {
        appendAndRotate(record.file, record.content)
    }

    // Only names ending, ignoring case, in the decrypted suffix rotate; e.g. with a limit of 1000,
    // a 990-byte file and 20 new bytes, the file rotates before the append.
    private fun appendAndRotate(file: File, content: ByteArray) {
        onBeforeWrite()
        file.parentFile?.mkdirs()
        if (file.name.endsWith(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(37, 109, -54, -126),
                    byteArrayOf(11, 1, -91, -27, 120, 98, 80, -45)
                ),
                true
            )
            && file.exists() && file.length() + content.size > maxFileBytes
        ) {
            if (trimOnRotate.get()) {
                trimFile(file)
            } else {
                // Only one backup is kept, and the later appendBytes starts a new file.
                val backup = backupFileFor(file)
                if (backup.exists()) backup.delete()
                file.renameTo(backup)
            }
        }
        file.appendBytes(content)
    }

    // ==================== public API ====================

    fun writeLine(file: File, line: String) {
        // Kotlin's toByteArray encodes as UTF-8, so the counted size is in encoded bytes, not
        // characters.
        val content = (line + "\n").toByteArray()
        enqueue(BufferedRecord(file, content, content.size.toLong()))
    }

    fun writeBytes(file: File, content: ByteArray) {
        if (content.isEmpty()) return
        // Copied because the write happens later, so the caller may reuse its array after this
        // returns.
        val copy = content.copyOf()
        enqueue(BufferedRecord(file, copy, copy.size.toLong()))
    }

    fun submitTask(task: () -> Unit) {
        try {
            // Runs on the same thread as drains, in queue order, and its failures are swallowed.
            workerExecutor.execute { runCatching(task) }
        } catch (_: Throwable) {
        }
    }

    fun submitCallback(callback: () -> Unit) {
        try {
            callbackExecutor.execute { runCatching(callback) }
        } catch (_: Throwable) {
        }
    }

    // Returns false on shutdown, on timeout, or if records arrived during the drain, and the steps
    // share one timeoutMs budget.
    fun awaitFlush(timeoutMs: Long): Boolean {
        if (Thread.currentThread() === workerThread.get()) return true
        if (workerExecutor.isShutdown) return false
        val done = CountDownLatch(1)
        val start = System.nanoTime()
        return try {
            val elapsedMs = (System.nanoTime() - start).let(TimeUnit.NANOSECONDS::toMillis)
            val callbackBarrier = CountDownLatch(1)
            // This waits until the callback tasks queued earlier have run.
            callbackExecutor.execute { callbackBarrier.countDown() }
            if (!callbackBarrier.await((timeoutMs - elapsedMs).coerceAtLeast(0L), TimeUnit.MILLISECONDS)) {
                return false
            }
            val remaining = timeoutMs - (System.nanoTime() - start).let(TimeUnit.NANOSECONDS::toMillis)
            // A timed offer waits for room in a full queue instead of going to onRejected.
            if (!workerExecutor.queue.offer(
                    Runnable {
                        drainAll()
                        done.countDown()
                    },
                    remaining.coerceAtLeast(0L),
                    TimeUnit.MILLISECONDS
                )
            ) {
                return false
            }
            val flushRemaining = timeoutMs - (System.nanoTime() - start).let(TimeUnit.NANOSECONDS::toMillis)
            if (!done.await(flushRemaining.coerceAtLeast(0L), TimeUnit.MILLISECONDS)) {
                false
            } else synchronized(queueLock) {
                pendingRecords.isEmpty()
            }
        } catch (_: Throwable) {
            false
        }
    }

    companion object {
        /**
         * Builds the daemon thread used by callbackExecutor.
         */
        private fun createDaemonThread(runnable: Runnable): Thread {
            return Thread(
                runnable,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-73, -3, 5, 6, -28, 4, -35, 28, -83, -1, 29, 66, -13, 64, -33, 9, -86, -28, 7, 72, -31, 1),
                    byteArrayOf(-61, -112, 110, 43, -128, 109, -68, 123)
                )
            ).also { it.isDaemon = true }
        }

        // Drops the oldest fifth of the lines, at least one.
        private fun trimFile(file: File) {
            // A read failure counts as empty, so the file is left as it is and the append still
            // goes ahead; e.g. 12 lines drop 2, 3 lines drop 1.
            val lines = runCatching {
                file.readLines()
            }.getOrDefault(emptyList())
            if (lines.isEmpty()) {
                return
            }
            val dropCount = maxOf(1, lines.size / 5)
            runCatching {
                file.writeText(lines.drop(dropCount).joinToString("\n") + "\n")
            }
        }

        private fun backupFileFor(file: File): File {
            val suffix = StringDecryptor.stringFog.decrypt(
                byteArrayOf(-127, 51, -7, 37),
                byteArrayOf(-81, 95, -106, 66, 73, -97, 18, -6)
            )
            // The name X plus suffix becomes X1 plus suffix, in the same directory.
            val backup = File(file.parentFile, file.name.removeSuffix(suffix) + "1" + suffix)
            backup.delete()
            return backup
        }
    }
}
