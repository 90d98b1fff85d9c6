/*
 * Buffers 16-bit PCM from two named channels in separate queues and delivers it, on one daemon
 * scheduler thread, as interleaved stereo frames to onFrame. enqueue blocks the producer while the
 * buffered bytes exceed about bufferMs of audio, then starts the delivery loop if it is idle. Each
 * delivery takes slices of about minDelayMs from both queues and joins up to targetMs of them. It
 * calls onFrame outside the lock, then reschedules itself after the played duration. All state is
 * guarded by lock, and clear bumps generation so that waiting producers and stale tasks give up.
 */
package app.translation.channel

import android.util.Log
import app.crypto2.StringDecryptor
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class TtsPcmQueue(
    minDelayMs: Long = 70,
    bufferMs: Long = 1000,
    private val onFrame: (MixedFrame) -> Unit,
) {
    private data class Segment(
        val context: OfflineOneToOneTtsFrameContext,
        val data: ByteArray,
        var offset: Int = 0,
    )

    private data class ChannelTake(
        val data: ByteArray,
        val context: OfflineOneToOneTtsFrameContext,
        val isLast: Boolean,
    )

    private val lock = Object()
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable, THREAD_NAME).apply { isDaemon = true } }
    private val primaryQueue = ArrayDeque<Segment>()
    private val secondaryQueue = ArrayDeque<Segment>()
    private var pendingTask: ScheduledFuture<*>? = null
    private var delivering = false
    private var generation = 0L
    private var frameId = 0L
    private var sampleRate = 16_000
    private var queuedBytes = 0
    private val minDelayMs = minDelayMs.coerceAtLeast(1L)
    private val bufferMs = bufferMs.coerceAtLeast(this.minDelayMs)
    private val targetMs: Long = 210

    fun enqueue(channel: String, data: ByteArray, context: OfflineOneToOneTtsFrameContext) {
        // Only the two channel names checked here are accepted; data for any other channel is
        // dropped without notice.
        if (channel != StringDecryptor.stringFog.decrypt(byteArrayOf(64, -25, 37, 53), byteArrayOf(44, -126, 67, 65, -63, -30, 110, 5)) &&
            channel != StringDecryptor.stringFog.decrypt(byteArrayOf(111, -35, -88, 35, 48), byteArrayOf(29, -76, -49, 75, 68, 110, 72, -120))
        ) return
        // Trims a trailing odd byte so that segments hold whole 16-bit samples; 7 bytes become 6,
        // and 1 byte becomes 0 and is ignored.
        val normalizedLength = data.size - (data.size % 2)
        if (normalizedLength <= 0) return
        val copy = data.copyOf(normalizedLength)
        synchronized(lock) {
            // The limit is sampleRate * bufferMs / 1000 * 2 bytes; at 16000 Hz and 1000 ms that is
            // 32000. Waiting happens only while something is queued, so one oversized segment
            // still enters an empty queue. The 50 ms timeout lets generation and shutdown be
            // rechecked.
            val myGeneration = generation
            // 上游发送缓冲过满时等待，严禁在这里丢弃已经完成推理的音频。
            while (
                generation == myGeneration &&
                !scheduler.isShutdown &&
                (primaryQueue.isNotEmpty() || secondaryQueue.isNotEmpty()) &&
                queuedBytes + copy.size > (context.sampleRate.coerceAtLeast(1) * bufferMs / 1_000L * 2L).coerceAtLeast(2L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            ) {
                try {
                    lock.wait(50)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag and drops this segment.
                    Thread.currentThread().interrupt()
                    return
                }
            }
            // A clear() during the wait discards this segment.
            if (generation != myGeneration || scheduler.isShutdown) return
            if (primaryQueue.isEmpty() && secondaryQueue.isEmpty()) {
                // The rate is taken only from the first segment after the queues drain; later
                // segments are framed at this rate whatever their own rate is.
                sampleRate = context.sampleRate.coerceAtLeast(1)
            }
            val segment = Segment(context, copy)
            if (channel == StringDecryptor.stringFog.decrypt(byteArrayOf(44, -92, -112, 113), byteArrayOf(64, -63, -10, 5, -20, 8, -43, -122))) {
                primaryQueue.addLast(segment)
            } else if (channel == StringDecryptor.stringFog.decrypt(byteArrayOf(29, 11, 62, -111, -57), byteArrayOf(111, 98, 89, -7, -77, 37, 122, 121))) {
                secondaryQueue.addLast(segment)
            }
            queuedBytes += copy.size
            // If a delivery is already pending or running, that loop will pick up this segment.
            if (pendingTask == null && !delivering && !scheduler.isShutdown) scheduleDelivery(minDelayMs)
        }
    }

    /**
     * Bumping generation makes scheduled tasks and blocked enqueue calls from before the clear
     * exit, and notifyAll wakes those producers. An onFrame call already in progress still
     * completes.
     */
    fun clear() {
        synchronized(lock) {
            generation += 1L
            pendingTask?.cancel(false)
            pendingTask = null
            primaryQueue.clear()
            secondaryQueue.clear()
            queuedBytes = 0
            frameId = 0L
            sampleRate = 16_000
            lock.notifyAll()
        }
    }

    /** Clears the queues and stops the scheduler for good; later enqueues are dropped. */
    fun shutdown() {
        clear()
        scheduler.shutdownNow()
    }

    /**
     * Must be called under lock. At most one task is ever pending.
     */
    private fun scheduleDelivery(delayMs: Long) {
        if (pendingTask != null || delivering || scheduler.isShutdown) return
        val myGeneration = generation
        pendingTask = scheduler.schedule({
            val frame = synchronized(lock) {
                // A stale task leaves without touching delivering.
                if (myGeneration != generation) return@schedule
                pendingTask = null
                delivering = true
                // The frame is taken under lock, but onFrame runs outside it so producers can
                // enqueue meanwhile.
                takeCombinedFrame()
            }
            try {
                if (frame == null) return@schedule
                // Callback failures are logged and swallowed so the loop keeps running.
                runCatching { onFrame(frame) }.onFailure { cause ->
                    Log.e(
                        THREAD_NAME,
                        "TTS PCM callback failed: generation=$myGeneration frameId=${frame.frameId} bytes=${frame.data.size}",
                        cause,
                    )
                }
            } finally {
                synchronized(lock) {
                    delivering = false
                    if (myGeneration != generation) {
                        // clear() ran during the callback, so the loop restarts at the minimum
                        // delay for any data enqueued after it.
                        if (pendingTask == null && !scheduler.isShutdown) scheduleDelivery(minDelayMs)
                        return@synchronized
                    }
                    // The loop stops when drained, and the next enqueue restarts it.
                    if (primaryQueue.isEmpty() && secondaryQueue.isEmpty()) {
                        pendingTask?.cancel(false)
                        pendingTask = null
                        return@synchronized
                    }
                    // The delay equals the delivered stereo duration, rounded up. At 16000 Hz,
                    // bytesPerMs is 64000 per second, so 13440 bytes give 210 ms.
                    val nextDelay = frame?.let {
                        val bytesPerMs = it.sampleRate.coerceAtLeast(1) * 2 * 2L
                        ((it.data.size * 1_000L) + bytesPerMs - 1L) / bytesPerMs
                    }?.coerceAtLeast(minDelayMs) ?: minDelayMs
                    scheduleDelivery(nextDelay)
                }
            }
        }, delayMs.coerceAtLeast(minDelayMs), TimeUnit.MILLISECONDS)
    }

    private fun takeFrame(): MixedFrame? {
        if (primaryQueue.isEmpty() && secondaryQueue.isEmpty()) return null
        // This is one minDelayMs slice per channel: at 16000 Hz and 70 ms, that is 1120 samples,
        // or 2240 bytes.
        val frameBytes = ((sampleRate.coerceAtLeast(1) * minDelayMs / 1_000L).toInt().coerceAtLeast(1) * 2)
        val primary = takeChunk(primaryQueue, frameBytes)
        val secondary = takeChunk(secondaryQueue, frameBytes)
        if (primary == null && secondary == null) return null
        frameId += 1L
        val primaryData = primary?.data ?: ByteArray(0)
        val secondaryData = secondary?.data ?: ByteArray(0)
        val primarySamples = primaryData.size / 2
        val secondarySamples = secondaryData.size / 2
        val sampleCount = maxOf(primarySamples, secondarySamples)
        // Interleave both 16-bit channels into stereo PCM: primary on the left, secondary on the right.
        val mixed = if (sampleCount <= 0) {
            ByteArray(0)
        } else {
            // A channel with fewer samples leaves its side zero-filled, which is silence.
            val out = ByteArray(sampleCount * 4)
            var outIndex = 0
            for (sample in 0 until sampleCount) {
                val inIndex = sample * 2
                if (sample < primarySamples) {
                    out[outIndex] = primaryData[inIndex]
                    out[outIndex + 1] = primaryData[inIndex + 1]
                }
                if (sample < secondarySamples) {
                    out[outIndex + 2] = secondaryData[inIndex]
                    out[outIndex + 3] = secondaryData[inIndex + 1]
                }
                outIndex += 4
            }
            out
        }
        return MixedFrame(
            frameId,
            mixed,
            sampleRate,
            primary?.let {
                MixedChannelFrame(
                    StringDecryptor.stringFog.decrypt(byteArrayOf(-102, -3, 14, -1), byteArrayOf(-10, -104, 104, -117, -9, 85, -52, 38)),
                    it.context,
                    it.isLast,
                )
            },
            secondary?.let {
                MixedChannelFrame(
                    StringDecryptor.stringFog.decrypt(byteArrayOf(78, -52, -100, 44, 96), byteArrayOf(60, -91, -5, 68, 20, -68, 12, -87)),
                    it.context,
                    it.isLast,
                )
            },
        )
    }

    private fun takeCombinedFrame(): MixedFrame? {
        var combined = takeFrame() ?: return null
        // The defaults give 210 / 70 = 3 slices, about 210 ms per delivery. A minDelayMs above 210
        // gives 1.
        val targetFrames = (targetMs / minDelayMs).coerceAtLeast(1L).toInt()
        if (targetFrames <= 1) return combined

        // Combining stops at a segment end so that the finished segment's context and isLast flag
        // are not replaced by the next segment.
        val containsLastInitially = listOfNotNull(combined.left, combined.right).any { it.isLast }
        if (containsLastInitially) return combined

        repeat(targetFrames.coerceAtLeast(1) - 1) {
            val next = takeFrame() ?: return@repeat
            // The combined frame keeps the newest frameId and the latest non-null channel context.
            // The sample rate comes from the first slice.
            combined = MixedFrame(
                next.frameId,
                combined.data + next.data,
                combined.sampleRate,
                next.left ?: combined.left,
                next.right ?: combined.right,
            )
            if (listOfNotNull(next.left, next.right).any { it.isLast }) return combined
        }
        return combined
    }

    /**
     * Returns up to maxBytes from the head segment only, never spanning segments. A partly read
     * segment goes back to the front with its offset advanced, and isLast is true once it is fully
     * consumed.
     */
    private fun takeChunk(queue: ArrayDeque<Segment>, maxBytes: Int): ChannelTake? {
        while (queue.isNotEmpty()) {
            val segment = queue.removeFirst()
            val count = minOf(maxBytes, segment.data.size - segment.offset)
            // Skips segments with nothing left to read.
            if (count <= 0) continue
            val out = segment.data.copyOfRange(segment.offset, segment.offset + count)
            segment.offset += count
            queuedBytes = (queuedBytes - count).coerceAtLeast(0)
            // Freed space wakes producers blocked in enqueue.
            lock.notifyAll()
            val finished = segment.offset >= segment.data.size
            if (!finished) queue.addFirst(segment)
            return ChannelTake(out, segment.context, finished)
        }
        return null
    }

    private companion object {
        /**
         * The same name serves as the thread name and the log tag.
         */
        val THREAD_NAME: String = StringDecryptor.stringFog.decrypt(
            byteArrayOf(63, 100, -34, -123, 70, 77, -96, -105, 30, 103, -20, -122, 96, 77, -96, -116, 4, 113, -11, -128, 87, 70, -73),
            byteArrayOf(112, 2, -72, -23, 47, 35, -59, -40),
        )
    }
}
