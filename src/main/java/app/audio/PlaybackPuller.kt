/*
 * Paces pulls of playback audio from a ByteProcessor on the calling thread. From elapsed
 * wall-clock time, each pass of start's loop works out how many interval-sized chunks are due,
 * reads them in one call and hands the bytes to callback. The running flag lets only one start
 * loop at a time and lets stop end the loop. The lock guards the buffer map that both the loop and
 * clearBuffers touch. start blocks until the loop ends, so it needs its own thread.
 */
package app.audio

import app.crypto2.StringDecryptor
import app.log.LogFacade
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object PlaybackPuller {
    private val TAG = StringDecryptor.stringFog.decrypt(
        byteArrayOf(-108, -94, -19, -105, -24, -77, -126, 41, -85, -111, -13, -102, -60, -93, -85, 33, -86, -74, -26, -98, -37),
        byteArrayOf(-60, -41, -127, -5, -87, -58, -26, 64)
    )

    /**
     * Set by start and cleared by stop; compareAndSet makes a second start log and return instead
     * of running a second loop.
     */
    private val running = AtomicBoolean(false)
    /** Bumped by each start, so a loop that a stop and a new start overtook ends. */
    private val runs = AtomicInteger(0)
    private var lastStartTime = 0L
    /**
     * Counts chunks already delivered since lastStartTime; it is compared with elapsed intervals
     * to find how many are due.
     */
    private var pulledChunks = 0L

    // 复用buffer
    private val frameBuffers = mutableMapOf<Int, MutableList<ByteArray>>()
    private val lock = Any()

    private var chunkBytes = 0

    fun start(
        agora: ByteProcessor,
        playbackIntervalMs: Int,
        sampleRate: Int,
        channels: Int,
        bytesPerChunk: Int?
    ) {
        LogFacade.logError(
            TAG,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(94, -94, 70, 123, 58, -45, 93, -115, 45, -122, 82, 101, 34, -5, 70, -114, 100, -71, 97, 123, 47, -41, 86, -89, 108, -72, 70, 110, 43, -56, 29),
                byteArrayOf(13, -42, 39, 9, 78, -70, 51, -22)
            )
        )
        if (running.compareAndSet(false, true)) {
            val run = runs.incrementAndGet()
            lastStartTime = System.currentTimeMillis()
            pulledChunks = 0L
            // Without bytesPerChunk the size is (sampleRate/1000)*2*channels*interval, e.g. 48000
            // Hz, 2 channels, 10 ms gives 48*2*2*10 = 1920 bytes; integer division makes 44100 Hz
            // count as 44 per millisecond.
            chunkBytes = bytesPerChunk
                ?: (((sampleRate / 1000) * 2 * channels) * playbackIntervalMs)
            // A zero interval would divide by zero below and a zero chunk size would read nothing,
            // so the flag is reset and start returns.
            if (playbackIntervalMs <= 0 || chunkBytes <= 0) {
                LogFacade.logWarn(
                    TAG,
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(25, 101, -126, -122, -11, 54, 45, -9, 49, 126, -112, -114, -10, 127, 57, -74, 34, 106, -103, -126, -19, 58, 59, -92, 112, 121, -111, -108, -20, 51, 61, -66, 62, 108, -44, -114, -9, 127, 51, -78, 34, 100, -44, -105, -8, 60, 34, -74, 55, 110, -44, -108, -16, 37, 44, -7),
                        byteArrayOf(80, 11, -12, -25, -103, 95, 73, -41)
                    )
                )
                running.set(false)
                return
            }
            // Caps one catch-up read at 3000 chunks; the cap counts intervals, not milliseconds.
            val maxPullChunks = 3000
            while (running.get() && runs.get() == run) {
                val now = System.currentTimeMillis()
                val elapsedMs = now - lastStartTime
                // Due chunks are whole intervals elapsed minus those already pulled, so a late
                // wake-up is made up: with 10 ms intervals, 45 ms elapsed and 2 pulled, 2 are due.
                val shouldPull = (elapsedMs / playbackIntervalMs) - pulledChunks
                if (shouldPull > 0) {
                    val chunksToPull = shouldPull.coerceAtMost(maxPullChunks.toLong()).toInt()
                    if (chunksToPull > 0) {
                        // Int multiplication can wrap past Int.MAX_VALUE to a negative value,
                        // which the next check catches before it ends the loop.
                        val pullSize = chunksToPull * chunkBytes
                        if (pullSize < 0) {
                            LogFacade.logWarn(
                                TAG,
                                "Calculated pullSize ${pullSize} exceeds Int.MAX_VALUE or became negative."
                            )
                            break // 跳出循环，避免后续错误
                        }

                        val buffer: ByteArray? = synchronized(lock) {
                            // 只复用1到5档的buffer
                            val tier = pullSize / chunkBytes
                            val bufs = if (tier in 1..5) frameBuffers[tier] else null
                            if (bufs != null && bufs.isNotEmpty()) {
                                bufs.removeAt(bufs.size - 1)
                            } else {
                                null // 在同步块外创建新的数组
                            }
                        }

                        // A new array is created outside the lock, so the map is not held during a
                        // large allocation.
                        val finalBuffer = buffer ?: ByteArray(pullSize)

                        // pulledChunks only advances when read returns 0, so a failed read ends
                        // the loop without counting those chunks.
                        val ret = agora.read(finalBuffer, pullSize) // 只调用一次

                        if (ret == 0) {
                            callback?.write(finalBuffer)
                            pulledChunks += chunksToPull
                        } else {
                            LogFacade.logWarn(
                                TAG,
                                "pullPlaybackAudioFrame failed, ret: ${ret}"
                            )
                            break // 跳出循环，避免后续错误
                        }
                    }
                }
                try {
                    // Timing comes from elapsed time, not from the number of sleeps, so any sleep
                    // overshoot is made up by the next shouldPull.
                    Thread.sleep(playbackIntervalMs.toLong())
                } catch (e: InterruptedException) {
                    // 处理中断异常，通常是在线程被中断时抛出
                    Thread.currentThread().interrupt() // 重新设置中断状态
                    LogFacade.logDebug(
                        TAG,
                        StringDecryptor.stringFog.decrypt(
                            byteArrayOf(-60, -9, 67, -87, -80, 121, -41, -32, -3, -19, 15, -79, -8, 106, -57, -27, -16, -94, 70, -85, -28, 125, -48, -10, -31, -14, 91, -96, -12, 54),
                            byteArrayOf(-108, -126, 47, -59, -112, 24, -94, -124)
                        )
                    )
                    break // 跳出循环
                }
            }

            // 退出时回收所有buffer
            clearBuffers()
        } else {
            LogFacade.logDebug(
                TAG,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-124, 99, 52, 121, 6, 60, -87, 78, -69, 80, 42, 116, 42, 44, -128, 70, -70, 119, 63, 112, 53, 105, -84, 75, -90, 115, 57, 113, 62, 105, -66, 83, -75, 100, 44, 112, 35, 103),
                    byteArrayOf(-44, 22, 88, 21, 71, 73, -51, 39)
                )
            )
        }
    }

    fun stop() {
        // Clearing callback first means any later write from the loop is skipped by
        // callback?.write.
        callback = null
        if (running.compareAndSet(true, false)) {
            LogFacade.logError(
                TAG,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-87, 25, -127, -62, 120, -23, 105, -115, -38, 61, -101, -34, 100, -63, 114, -114, -109, 2, -88, -64, 105, -19, 98, -89, -101, 3, -113, -43, 109, -14, 41),
                    byteArrayOf(-6, 109, -18, -78, 8, -128, 7, -22)
                )
            )
            clearBuffers()
        } else {
            LogFacade.logError(
                TAG,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(74, 16, 63, -47, 56, 50, 35, 8, 117, 35, 33, -36, 20, 34, 10, 0, 116, 4, 52, -40, 11, 103, 38, 13, 104, 0, 50, -39, 0, 103, 52, 21, 117, 21, 35, -40, 29, 103, 40, 19, 58, 11, 54, -53, 28, 53, 103, 18, 110, 4, 33, -55, 28, 35, 105),
                    byteArrayOf(26, 101, 83, -67, 121, 71, 71, 97)
                )
            )
        }
    }

    private fun clearBuffers() {
        synchronized(lock) {
            frameBuffers.clear()
        }
    }

    /**
     * Receives each successfully read buffer; while it is null, pulling goes on but the audio is
     * dropped.
     */
    var callback: ByteSink? = null
}
