/*
 * Calls applyRoomDialogResponse with null on the owning AudioSink when executed.
 */
package app.diagnosis2

class RoomDialogResumer(
    private val owner: AudioSink
) {
    suspend fun execute() {
        owner.applyRoomDialogResponse(null)
    }
}
