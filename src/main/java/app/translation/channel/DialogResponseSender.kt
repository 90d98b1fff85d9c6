/*
 * Sends a dialog response through the controller's session. It returns true only when a session
 * exists and its sendResponse gives true.
 */
package app.translation.channel

import co.rendania.translation.model.TmkTranslationRoomDialogResponse

internal class DialogResponseSender(
    private val controller: ChannelController,
    private val response: TmkTranslationRoomDialogResponse,
) {
    suspend fun send(): Boolean {
        return controller.session?.checkDialog(response) == true
    }
}
