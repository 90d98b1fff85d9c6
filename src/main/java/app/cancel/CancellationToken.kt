/*
 * Marks a one-shot cancellation and runs a registered callback when it fires. The atomic flag
 * picks the single winning cancel call, and the lock orders the flag check in setCancelCallback
 * against the callback read in cancel, so the callback runs once in either place.
 */
package app.cancel

import co.rendania.translation.Cancelable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 线程安全的取消标记。
 *
 * - [cancel] 可由任意线程调用，只有第一次生效。
 * - 已注册的 [setCancelCallback] 会被原子地取出后执行；若注册时已取消，立即回调。
 * - 回调在调用方线程同步执行，无隐式线程切换。
 */
class CancellationToken : Cancelable {

    internal val cancelled = AtomicBoolean(false)

    @Volatile
    private var cancelCallback: (() -> Unit)? = null

    private val lock = Any()

    /** 触发取消。线程安全、幂等。 */
    override fun cancel() {
        if (!cancelled.compareAndSet(false, true)) return
        val cb: (() -> Unit)?
        synchronized(lock) {
            cb = cancelCallback
        }
        cb?.invoke()
    }

    /** 是否已取消。 */
    override fun isCanceled(): Boolean = cancelled.get()

    /**
     * 注册取消回调。如果注册时已经取消过，会立刻同步执行该回调。
     * 回调在调用 [cancel] 的线程同步执行。
     */
    fun setCancelCallback(callback: () -> Unit) {
        val invokeNow: Boolean
        synchronized(lock) {
            if (cancelled.get()) {
                invokeNow = true
            } else {
                invokeNow = false
                cancelCallback = callback
            }
        }
        if (invokeNow) callback()
    }
}
