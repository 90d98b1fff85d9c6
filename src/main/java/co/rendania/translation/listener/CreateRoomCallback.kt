/*
 * Hands a room creation back to its caller: the created TmkTranslationRoom, or a code with its
 * TmkTranslationException.
 */
package co.rendania.translation.listener

import co.rendania.translation.TmkTranslationException
import co.rendania.translation.model.TmkTranslationRoom

/** Outcome of a room creation. */
interface CreateRoomCallback {
    fun onSuccess(room: TmkTranslationRoom)
    fun onError(code: Int, e: TmkTranslationException)
}
