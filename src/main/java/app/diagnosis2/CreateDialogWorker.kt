/*
 * Passes the stored create-dialog response's room number to the owner's handleRoomDialog when
 * executed.
 */
package app.diagnosis2

import co.rendania.sdk.lingcast.net.model.CreateDialogRes

class CreateDialogWorker(
    private val owner: AudioSink,
    private val res: CreateDialogRes
) {
    suspend fun execute() {
        owner.handleRoomDialog(res.roomNo)
    }
}
