package co.rendania.translation.listener

import co.rendania.translation.TmkTranslationChannel

/** Outcome of a channel creation. */
interface CreateChannelCallback {
    fun onSuccess(channel: TmkTranslationChannel)
    fun onError(errorCode: Int, exception: Exception)
}
