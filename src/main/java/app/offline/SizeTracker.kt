/*
 * Tracks byte sizes per key and keeps a running total, using concurrent maps and an atomic
 * counter.
 */
package app.offline

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal class SizeTracker {
    val sizes = ConcurrentHashMap<String, Long>()
    /**
     * Holds the last positive size seen for each key, so non-positive reports do not erase it.
     */
    val lastKnownSizes = ConcurrentHashMap<String, Long>()
    val totalSize = AtomicLong(0)

    /**
     * A positive size updates the stored size and the total. A zero or negative size leaves both
     * unchanged and only refreshes lastKnownSizes, falling back to 0.
     */
    fun recordSize(key: String, bytes: Long) {
        val normalized = (if (bytes > 0) bytes else 0L)
        if (bytes > 0) {
            updateSize(key, normalized)
            lastKnownSizes[key] = normalized
        } else {
            val fallback = sizes[key] ?: lastKnownSizes[key] ?: 0L
            lastKnownSizes[key] = fallback
        }
    }

    fun updateSize(key: String, estimatedSize: Long) {
        val size = if (estimatedSize > 0) estimatedSize else 0L
        // put returns the previous size, so the total moves by the difference. Going from 100 to
        // 150 adds 50, and a new key adds its full size.
        val old = sizes.put(key, size) ?: 0L
        val delta = size - old
        totalSize.addAndGet(delta)
    }
}
