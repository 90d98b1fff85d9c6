/*
 * Asks the current session to check a room dialog, returning false when there is no session.
 */
package app.translation.channel

import co.rendania.translation.model.TmkTranslationRoomDialogResponse

internal suspend fun TranslationChannelEngine.checkRoomDialog(result: TmkTranslationRoomDialogResponse): Boolean {
    val manager = session ?: return false
    return manager.checkDialog(result)
}
