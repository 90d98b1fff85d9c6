/*
 * Flushes the owner's room dialog, then releases one count on the latch.
 */
package app.diagnosis2

import java.util.concurrent.CountDownLatch

class ReleaseLatchWorker(
    private val owner: AudioSink,
    private val latch: CountDownLatch
) {
    suspend fun execute() {
        try {
            owner.flushRoomDialog()
        } finally {
            latch.countDown()
        }
    }
}
