/*
 * Asks the owning AudioSink to flush its room dialog when executed.
 */
package app.diagnosis2

class RoomDialogFlushWorker(
    private val owner: AudioSink
) {
    suspend fun execute() {
        owner.flushRoomDialog()
    }
}
