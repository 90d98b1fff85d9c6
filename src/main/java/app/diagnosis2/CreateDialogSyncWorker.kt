/*
 * On execute, passes the fixed create-dialog response's roomNo to the owner's handleRoomDialog.
 */
package app.diagnosis2

import co.rendania.sdk.lingcast.net.model.CreateDialogRes

class CreateDialogSyncWorker(
    private val owner: AudioSink,
    private val res: CreateDialogRes
) {
    suspend fun execute() {
        owner.handleRoomDialog(res.roomNo)
    }
}
