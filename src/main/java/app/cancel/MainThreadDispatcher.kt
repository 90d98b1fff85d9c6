/*
 * Runs a block on the Android main thread, inline if already there, otherwise posted to its
 * looper.
 */
package app.cancel

import android.os.Handler
import android.os.Looper

internal object MainThreadDispatcher {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
