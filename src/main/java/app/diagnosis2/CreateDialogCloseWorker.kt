/*
 * Forwards the roomNo of the stored create-dialog response to handleRoomDialog on the owning
 * AudioSink.
 */
package app.diagnosis2

import co.rendania.sdk.lingcast.net.model.CreateDialogRes

class CreateDialogCloseWorker(
    private val owner: AudioSink,
    private val res: CreateDialogRes
) {
    suspend fun execute() {
        owner.handleRoomDialog(res.roomNo)
    }
}
