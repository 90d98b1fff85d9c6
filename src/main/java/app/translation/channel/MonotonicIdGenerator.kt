/*
 * Builds string IDs from the clock reading times 1000 plus a same-millisecond sequence, all under
 * one lock.
 */
package app.translation.channel

/**
 * ID 生成器：时间戳 + 同毫秒序号。
 */
class MonotonicIdGenerator(
    private val clock: () -> Long = System::currentTimeMillis
) {
    private val lock = Any()
    private var lastMillis = 0L
    /**
     * Starting at -1 lets a first clock reading of 0, which equals lastMillis, still get sequence
     * 0.
     */
    private var counter = -1

    fun nextId(): String {
        synchronized(lock) {
            val now = clock()
            if (now == lastMillis) {
                // 同毫秒：序号递增
                counter++
            } else {
                // 时间戳变化：重置序号
                counter = 0
                lastMillis = now
            }
            // A clock reading of 5 taken twice gives "5000" and then "5001".
            return "${now * 1000 + counter}"
        }
    }
}
