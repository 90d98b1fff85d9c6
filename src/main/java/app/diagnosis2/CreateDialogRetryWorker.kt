/*
 * When executed, hands the roomNo from the create-dialog response given at construction to
 * owner.handleRoomDialog.
 */
package app.diagnosis2

import co.rendania.sdk.lingcast.net.model.CreateDialogRes

class CreateDialogRetryWorker(
    private val owner: AudioSink,
    private val res: CreateDialogRes
) {
    suspend fun execute() {
        owner.handleRoomDialog(res.roomNo)
    }
}
