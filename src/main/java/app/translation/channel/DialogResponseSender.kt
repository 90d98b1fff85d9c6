/*
 * Sends a dialog response through the session's audio puller. It returns true only when a puller
 * exists and its sendResponse gives true.
 */
package app.translation.channel

import co.rendania.translation.model.TmkTranslationRoomDialogResponse

internal class DialogResponseSender(
    private val session: ChannelController,
    private val response: TmkTranslationRoomDialogResponse,
) {
    suspend fun send(): Boolean {
        return session.audioPuller?.checkDialog(response) == true
    }
}
