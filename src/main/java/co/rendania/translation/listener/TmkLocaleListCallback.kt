/*
 * Hands a locale list fetch back to its caller: the TmkLocaleListResponse, or a code with its
 * TmkTranslationException.
 */
package co.rendania.translation.listener

import co.rendania.translation.TmkTranslationException
import co.rendania.translation.model.TmkLocaleListResponse

/** Outcome of a locale list fetch. */
interface TmkLocaleListCallback {
    fun onSuccess(response: TmkLocaleListResponse)
    fun onError(code: Int, e: TmkTranslationException)
}
